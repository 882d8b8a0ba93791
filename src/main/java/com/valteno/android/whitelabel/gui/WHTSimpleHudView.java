package com.valteno.android.whitelabel.gui;

import android.app.ProgressDialog;
import android.content.Context;

public class WHTSimpleHudView
{

	private ProgressDialog progressDialog;
	
	public void show(final Context inContext, final String inText)
	{
		// Shows an indeterminate dialog without a title, after dismissing the one shown before.
		hide();
		progressDialog = ProgressDialog.show(inContext, "", inText, true);
	}
	
	
	public void hide()
	{
		if(progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

}
