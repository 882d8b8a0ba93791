/*
 * Shows one indeterminate ProgressDialog with an empty title; show dismisses any current dialog
 * before opening a new one with the prompt.
 */
package com.valteno.android.application.gui;

import android.app.ProgressDialog;
import android.content.Context;

public class WDTSimpleHudView {
	
	private ProgressDialog progressDialog;
	
	public void show(Context inContext, String inPrompt) {
		hide();
		progressDialog = ProgressDialog.show(inContext, "", inPrompt, true);
	}

	public void hide() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
