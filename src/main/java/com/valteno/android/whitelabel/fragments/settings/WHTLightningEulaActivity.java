package com.valteno.android.whitelabel.fragments.settings;

import com.valteno.android.whitelabel.fragments.support.WHTSupportTermsOfUseActivity;

/**
 * The EULA screen of the lightning registration: the terms screen of Support, which shows the
 * "eulaURL" config page or else the bundled text/terms.txt.
 */
public class WHTLightningEulaActivity extends WHTSupportTermsOfUseActivity {
}
