/*
 * Hosts the social weather fragment declared in its layout and relays what reaches the activity to
 * that fragment. On attach it passes the media config extra, camera and library results are
 * re-sent as local broadcasts, and the profile action-bar item calls the fragment's openProfile.
 * The application state service is bound while the activity is started, and an "appear" event is
 * tracked on each resume.
 */
package com.valteno.android.whitelabel.fragments.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.valteno.android.analytics.WDTAnalyticsManager;
import com.valteno.android.core.application.WDTApplicationStateServiceConnection;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

public class WHTSocialWeatherActivity extends AppCompatActivity {

    private WDTApplicationStateServiceConnection serviceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_socialweather);
        serviceConnection = new WDTApplicationStateServiceConnection();
    }

    /**
     * The fragment comes from the layout: it gets the media config that the launching screen put
     * in the "mediaConfig" extra as JSON before its view is created.
     */
    @Override
    public void onAttachFragment(Fragment inFragment) {
        super.onAttachFragment(inFragment);
        // The extra is read on every attach. Fragments of another type are skipped, and so is
        // every fragment when the extra is missing, leaving the fragment with no media config from
        // this path.
        String config = getIntent().getStringExtra(WHTBaseFragment.ARG_MEDIA_CONFIG);
        if (inFragment instanceof WHTSocialWeatherFragment && config != null) {
            ((WHTSocialWeatherFragment) inFragment).initMediaConfig(WDTMap.mapFromString(config));
        }
    }

    /**
     * The camera and the library answer this activity; the photo tab waits for their results as
     * local broadcasts with the image's Uri in "data".
     */
    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);
        // Every result is forwarded, whatever its request or result code. WDTIntentUtils decides
        // what to broadcast.
        WDTIntentUtils.broadcastImageResult(inRequestCode, inResultCode, inData);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This fires on every resume, including returns from the camera, the library or another
        // screen, not only on first display.
        WDTAnalyticsManager.getInstance().trackEvent("appear");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu inMenu)
    {
        // The Up arrow is enabled when the menu is created rather than in onCreate. Selecting it
        // reaches the home case below, which finishes the activity.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getMenuInflater().inflate(R.menu.actionbar_socialweather, inMenu);

        return super.onCreateOptionsMenu(inMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        boolean result;

        switch (inItem.getItemId())
        {
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            case R.id.actionProfile:
                // The item is reported as handled even when openProfileFragment finds no fragment
                // and does nothing.
                openProfileFragment();
                result = true;
                break;
                default:
                    result = super.onOptionsItemSelected(inItem);
                    break;
        }

        return result;
    }

    private void openProfileFragment()
    {
        // Looks the fragment up by its layout id. The cast below expects the fragment at that id
        // to be a WHTSocialWeatherFragment.
        Fragment frag = WHTFragmentHelper.getFragmentById(this, R.id.socialWeatherFragment);
        if (frag != null) {
            WHTSocialWeatherFragment socialWeatherFragment = (WHTSocialWeatherFragment)frag;
            socialWeatherFragment.openProfile();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop gives one bind and one unbind for each time
        // the activity is visible.
        serviceConnection.bindToService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        serviceConnection.unbindFromService(this);
    }
}
