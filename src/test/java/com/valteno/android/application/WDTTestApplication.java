package com.valteno.android.application;

import com.valteno.android.application.activity.WDTBaseActivity;

/**
 * The library layers' application for their tests: WDTBaseApplication sets up the static helpers
 * and loads the configuration, as it does under the app's own Application class.
 */
public class WDTTestApplication extends WDTBaseApplication {
	@Override
	public Class<?> getMainActivityClass() {
		return WDTBaseActivity.class;
	}
}
