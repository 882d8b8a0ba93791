/*
 * A title-less dialog fragment that asks for an email address and reports the outcome to the
 * settings fragment set as its target. Each button resolves that fragment through a weak
 * reference, calls onEmailRegistered or onEmailUnregistered on it, and then dismisses the dialog.
 * A bad address shows a toast and counts as unregistered. The target must be a WHTSettingsFragment
 * and must be set before the view is created, because setupButtons reads it right away.
 */
package com.valteno.android.whitelabel.fragments.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTStringUtils;
import com.valteno.android.whitelabel.R;

import java.lang.ref.WeakReference;

public class WHTLightningRegistrationDialog extends DialogFragment
{
	public static final String TAG = "lightningRegistrationDialog";

	/**
	 * The reference is weak so the dialog does not keep the settings fragment alive. It is filled
	 * by setTargetFragment or, failing that, from getTargetFragment when the buttons are set up.
	 */
	private WeakReference<WHTSettingsFragment> settingsFragment;
	private EditText emailField;

	/*====== Methods - Initialization ============================================================*/
	
	/** Creates and returns a new instance of the dialog. */
	public static WHTLightningRegistrationDialog newInstance()
	{
		return new WHTLightningRegistrationDialog();
	}

	/*====== Methods - Lifecycle (Fragment) ======================================================*/

	@Override
	public void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);

		setStyle(STYLE_NO_TITLE, WDTInterfaceUtils.getDialogTheme());
	}

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer,
			Bundle inSavedInstanceState)
	{
		View view = inInflater.inflate(R.layout.dialog_lightning_registration, inContainer);

		setupButtons(view);

		return view;
	}

	@Override
	public void setTargetFragment(Fragment inTargetFragment, int inRequestCode)
	{
		// Only a settings fragment is captured. Any other target is still passed to the superclass
		// but leaves the weak reference as it was.
		if (inTargetFragment instanceof WHTSettingsFragment) {
			WHTSettingsFragment fragment = (WHTSettingsFragment) inTargetFragment;
			settingsFragment = new WeakReference<WHTSettingsFragment>(fragment);
		}
		super.setTargetFragment(inTargetFragment, inRequestCode);
	}

	private void setupButtons(View rootView)
	{
		// This covers a target that getTargetFragment returns but that this override never stored.
		if (this.settingsFragment == null && getTargetFragment() instanceof WHTSettingsFragment) {
			this.settingsFragment = new WeakReference<WHTSettingsFragment>(
					(WHTSettingsFragment) getTargetFragment());
		}
		// The fragment is resolved once and captured by both listeners, so they act on the
		// fragment held when the view was built.
		final WHTSettingsFragment settingsFragment = this.settingsFragment.get();

		emailField = (EditText) rootView.findViewById(R.id.email);

		Button cancelButton = (Button) rootView.findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view) {
				settingsFragment.onEmailUnregistered();
				dismiss();
			}
		});

		Button submitButton = (Button) rootView.findViewById(R.id.buttonRegister);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view) {
				if (WDTStringUtils.isValidEmail(emailField.getText())) {
					settingsFragment.onEmailRegistered();
				} else {
					Toast.makeText(getActivity(), "Invalid email address", Toast.LENGTH_SHORT).show();
					settingsFragment.onEmailUnregistered();
				}
				dismiss();
			}
		});
	}

	@Override
	public void onHiddenChanged(boolean isHidden)
	{
		// The dialog is dismissed only while it is added, so a hide event for a detached dialog
		// does nothing.
		if(this.isAdded() && isHidden) {
			dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface inDialog) {
		super.onDismiss(inDialog);
	}
}
