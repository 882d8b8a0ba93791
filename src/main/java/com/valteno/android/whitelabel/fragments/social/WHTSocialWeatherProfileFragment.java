/*
 * Fragment that inflates the profile layout and, once its host activity exists, looks up the email
 * and name text fields into its own fields. onCreateView supplies the view, and onActivityCreated
 * later runs setupPlaceholder and then findViews against it.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;

public class WHTSocialWeatherProfileFragment extends Fragment {

    private TextView emailAddressView;
    private TextView nameView;

    public static WHTSocialWeatherProfileFragment newInstance() {
        return new WHTSocialWeatherProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inInflater.inflate(R.layout.fragment_profile, inContainer, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupPlaceholder();
        findViews();
    }

    private void setupPlaceholder() {

    }

    private void findViews() {
        // getView returns the view built in onCreateView, which has already run by the time
        // onActivityCreated is called.
        View view = getView();

        emailAddressView = (TextView) view.findViewById(R.id.emailAddressField);
        nameView = (TextView) view.findViewById(R.id.nameField);
    }

}
