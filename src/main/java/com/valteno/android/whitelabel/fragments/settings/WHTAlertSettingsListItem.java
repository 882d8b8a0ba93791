/*
 * A settings list row that implements Checkable by keeping its own checked flag, and on each
 * setChecked call it redraws the check mark and sync spinner from the alert code shown in its
 * alertAbbrev text. What the user sees comes from the push manager's allowed alert types and the
 * alert manager's pending-change state, not from the value passed in.
 */
package com.valteno.android.whitelabel.fragments.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valteno.android.pushlib.WDTPushManager;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.managers.WHTAlertManager;

import java.util.List;

/** Represents a single row in the settings list. */
public class WHTAlertSettingsListItem extends RelativeLayout implements Checkable 
{
	private boolean checked;
	
	public WHTAlertSettingsListItem(Context inContext) 
	{
		super(inContext);
	}
	
	public WHTAlertSettingsListItem(Context inContext, AttributeSet inAttrs) 
	{
		super(inContext, inAttrs);
	}
	
	/*====== Methods - Public (Checkable) ========================================================*/
	
	@Override 
	public void setChecked(boolean inChecked)
	{
		TextView alertView = (TextView)findViewById(R.id.alertAbbrev);
		CheckedTextView check = (CheckedTextView)findViewById(R.id.alertCheck);
		
		String alert = alertView.getText().toString();
		
		// The flag is stored before the lookup, so isChecked and toggle still follow the requested
		// state when no allowed list exists and the views stay untouched.
		checked = inChecked;
		
		List<String> allowedAlertsList = WDTPushManager.getInstance().availableAlertTypes();
      if (allowedAlertsList != null)
		{
			boolean allowed      = allowedAlertsList.contains(alert);
			boolean changePending = WHTAlertManager.getInstance().isChangePending(alert);
			
			// The mark shows only for an allowed alert with no pending change; an allowed alert
			// that is mid-sync shows unchecked with the spinner visible.
			check.setChecked(allowed && !changePending);
			
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.syncProgress);	
			progressBar.setVisibility(changePending ? VISIBLE : INVISIBLE);
		}
	}
	
	@Override 
	public boolean isChecked()
	{
		return checked;
	}
	
	@Override 
	public void toggle()
	{
		setChecked(!checked);
	}
}
