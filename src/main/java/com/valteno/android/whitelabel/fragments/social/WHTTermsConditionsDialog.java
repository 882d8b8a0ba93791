/*
 * Dialog that shows the same asset-backed terms text as the terms activity, with a title and a
 * dismiss button. onCreate applies the app's dialog theme, and onCreateView inflates the layout,
 * wires the text and button, and sets the title. It is shown from the profile activity's terms
 * link under TAG.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.utils.WDTFileUtils;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;

public class WHTTermsConditionsDialog extends DialogFragment {

    /**
     * Fragment tag passed to show, which lets the fragment manager find this dialog again.
     */
    public static final String TAG = "termsConditionsDialog";

    public static WHTTermsConditionsDialog newInstance() {
        return new WHTTermsConditionsDialog();
    }

    @Override
    public void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        // The style must be set in onCreate, before the dialog is created, for the theme to take
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, WDTInterfaceUtils.getDialogTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        // The two-argument inflate attaches the layout to inContainer when it is non-null, and in
        // that case it returns the container rather than the inflated root.
        View view = inInflater.inflate(R.layout.dialog_termsconditions, inContainer);

        bindViews(view);
        // Set the dialog title
        getDialog().setTitle(WDTResourceUtils.getStringById(R.string.termsLabel));

        return view;
    }

    private void bindViews(View rootView) {
        TextView textView = (TextView) rootView.findViewById(R.id.textView);
        WDTFileUtils.readAssetIntoTextView("text/terms.txt", textView);
        textView.setMovementMethod(new ScrollingMovementMethod());

        rootView.findViewById(R.id.buttonDismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss removes the fragment as well as closing the dialog window.
                dismiss();
            }
        });
    }
}
