/*
 * Callback taking a row view and its index in the list.
 */
package com.valteno.android.application.gui.listAdapters;

import android.view.View;

public interface WDTListViewUpdateListener {
	public void updateListItem(View inView, int inIndex);
}
