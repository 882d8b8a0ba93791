/*
 * Untitled dialog with three buttons: take a photo, choose one from the library, or cancel. The
 * first two call the matching method on the target fragment and then dismiss; cancel only
 * dismisses. The listener is looked up when the view is created, so the target fragment has to be
 * set before the dialog is shown.
 */
package com.valteno.android.whitelabel.gui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.whitelabel.R;

public class WHTPhotoSourceDialog extends DialogFragment
{
	/**
	 * Fragment tag that callers can use when showing or finding this dialog.
	 */
	public static final String TAG = "photoSourceDialog";

    private WHTPhotoSourceDialogListener listener;


	public interface WHTPhotoSourceDialogListener
	{
        void acquirePhotoFromCamera();
        void acquirePhotoFromLibrary();
    }


    public static WHTPhotoSourceDialog newInstance() {
        return new WHTPhotoSourceDialog();
    }


    @Override
	public void onCreate(Bundle inSavedInstanceState)
	{
		super.onCreate(inSavedInstanceState);
		
		// STYLE_NO_TITLE removes the title area; the theme comes from WDTInterfaceUtils.
		setStyle(DialogFragment.STYLE_NO_TITLE, WDTInterfaceUtils.getDialogTheme());
	}


	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState)
	{
		View view = inInflater.inflate(R.layout.dialog_photo_source, inContainer);
		bindButtons(view);

        // To set up events between dialog and fragment
        attachListener();

		return view;
	}


	private void bindButtons(View inView)
	{
		Button takePhotoButton = (Button) inView.findViewById(R.id.buttonTakePhoto);
		takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.acquirePhotoFromCamera();
                dismiss();
            }
        });

		Button choosePhotoButton = (Button) inView.findViewById(R.id.buttonChoosePhoto);
		choosePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.acquirePhotoFromLibrary();
                dismiss();
            }
        });

        Button cancelButton = (Button) inView.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
	}


    private void attachListener() {
        // The cast throws ClassCastException if the target fragment does not implement the
        // listener interface.
        listener = (WHTPhotoSourceDialogListener) getTargetFragment();
    }
	
	
	@Override
	public void onDismiss(DialogInterface inDialog) {
		super.onDismiss(inDialog);
	}
	
	
	/**
	 * Dismisses the dialog whatever view is passed.
	 */
	public void onClick(View inView)
	{
		dismiss();
	}
}
