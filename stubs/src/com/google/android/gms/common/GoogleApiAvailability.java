/*
 * Stand-in for Google Play services' GoogleApiAvailability (the Play services app is the host): this stand-in
 * is the services the app runs on, so it reports them as available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isGooglePlayServicesAvailable(Context inContext) {
		return ConnectionResult.SUCCESS;
	}

	public boolean isUserResolvableError(int inErrorCode) {
		return false;
	}

	public Dialog getErrorDialog(Activity inActivity, int inErrorCode, int inRequestCode) {
		return new AlertDialog.Builder(inActivity).setMessage("Google Play services error " + inErrorCode).create();
	}
}
