/*
 * Displays one forecast text in a scrollable text view. The text is passed through newInstance and
 * kept in a plain field rather than in fragment arguments, so it lives only as long as this
 * instance. onActivityCreated pushes it into the view once onCreateView has inflated the layout.
 */
package com.valteno.android.whitelabel.fragments.location.audioForecast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;

public class WHTAudioForecastDetailFragment extends Fragment {

    private String forecastText;

    public static WHTAudioForecastDetailFragment newInstance(final String inForecastText) {
        WHTAudioForecastDetailFragment fragment = new WHTAudioForecastDetailFragment();
        fragment.setForecastText(inForecastText);

        return fragment;
    }

    /**
     * Only stores the field; nothing writes it to saved state.
     */
    private void setForecastText(final String inForecastText) {
        this.forecastText = inForecastText;

    }

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        return inInflater.inflate(R.layout.fragment_audioforecast_detail, inContainer, false);
    }

    @Override
    public void onActivityCreated(Bundle inSavedState) {
        super.onActivityCreated(inSavedState);

        showForecastText();
    }

    private void showForecastText() {
        // getView is non-null here because onCreateView always returns the inflated layout; the
        // null check covers a layout without this id.
        TextView view = ((TextView)getView().findViewById(R.id.forecastText));

        if (view != null) {
            // Scrolling movement lets long text scroll inside the text view itself.
            view.setMovementMethod(new ScrollingMovementMethod());
            view.setText(forecastText);
        }
    }
}
