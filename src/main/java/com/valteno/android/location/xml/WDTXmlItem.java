package com.valteno.android.location.xml;

import android.os.Parcelable;

/**
 * The base class for xml feed entry datamodel objects.
 *
 */
public abstract class WDTXmlItem implements Parcelable {
}
