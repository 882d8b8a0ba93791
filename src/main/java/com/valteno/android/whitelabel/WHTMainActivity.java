/*
 * Sets itself as the application's main activity, builds the root interface, and rebuilds it
 * whenever the media config observer fires. Lifecycle callbacks are passed to WHTActivityHelper
 * after the superclass call. Menu, key and back events go to the root interface first and fall
 * back to the default handling only when it returns false. The shared state is interfaceManager,
 * headerBar and infoPopup, and loadRootInterface resets all three together. Settings and support
 * screens are added as animated fragments on the back stack over fullScreenLayout.
 */
package com.valteno.android.whitelabel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.valteno.android.application.WDTBaseApplication;
import com.valteno.android.application.activity.WDTBaseFragmentActivity;
import com.valteno.android.application.gui.WDTInfoPopup;
import com.valteno.android.common.push.WDTEventPushAlertReceived;
import com.valteno.android.common.push.WDTPushAlertHelper;
import com.valteno.android.common.social.WDTFacebookAuthenticator;
import com.valteno.android.common.social.WDTTwitterAuthenticator;
import com.valteno.android.pushlib.WDTPushAlert;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.helpers.WHTActivityHelper;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;
import com.valteno.android.whitelabel.interfaces.base.WHTBaseInterface;
import com.valteno.android.whitelabel.interfaces.base.WHTInterfaceManagerListener;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;
import com.valteno.android.whitelabel.managers.WHTInterfaceManager;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.util.Observable;
import java.util.Observer;

/**
 * The main activity: hosts the root interface (sidebar or tabs) that the interface manager builds
 * from the media config, and the header bar. Fragments reach it through getActivity().
 */
public class WHTMainActivity extends WDTBaseFragmentActivity implements WHTHeaderBar.WHTHeaderBarInterface {

    // ++Private Vars
    private WHTInterfaceManager interfaceManager;
    /**
     * Replaced on every loadRootInterface, because each setContentView inflates a new toolbar.
     */
    private WHTHeaderBar headerBar;
    /**
     * Created lazily by getInfoPopup and cleared by loadRootInterface, so each content view gets
     * its own popup.
     */
    private WDTInfoPopup infoPopup;

    /**
     * A changed media config can name another root interface or other items, so the interface is
     * built again. The config feed notifies from its own thread.
     */
    private final Observer mediaConfigObserver = new Observer() {
        @Override
        public void update(Observable inObservable, Object inData) {
            // The rebuild is routed through performMainThreadRunnable instead of running inside
            // update, because it replaces the content view.
            WDTDispatchUtils.performMainThreadRunnable(new Runnable() {
                @Override
                public void run() {
                    // Skips updates that arrive once the activity is finishing, including
                    // runnables queued before onDestroy removed the observer.
                    if (!isFinishing()) {
                        loadRootInterface();
                    }
                }
            });
        }
    };
    // --Private Vars

    // ++Lifecycle
    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);

        ((WDTBaseApplication) getApplication()).setMainActivity(this, getClass());

        // Must run before onPostCreate and any event handler, because getRootInterface
        // dereferences interfaceManager without a null check.
        loadRootInterface();
        // The first build happens directly above, so the observer only handles later config
        // changes.
        WHTMediaConfigManager.getInstance().addObserver(mediaConfigObserver);

        WHTActivityHelper.onCreate(this);

        // A cold start from a notification carries the alert in the launching intent; later alerts
        // arrive through onNewIntent.
        handlePushIntent(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle inSavedInstanceState) {
        super.onPostCreate(inSavedInstanceState);

        getRootInterface().onActivityPostCreate(inSavedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent inIntent) {
        super.onNewIntent(inIntent);

        // getIntent is not replaced here, so the new intent is passed straight to
        // handlePushIntent.
        handlePushIntent(inIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        WHTActivityHelper.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        WHTActivityHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        WHTActivityHelper.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        WHTActivityHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before teardown, because the anonymous observer holds a reference to this
        // activity.
        WHTMediaConfigManager.getInstance().deleteObserver(mediaConfigObserver);

        super.onDestroy();

        WHTActivityHelper.onDestroy();
    }

    @Override
    protected void onActivityResult(int inRequestCode, int inResultCode, Intent inData) {
        super.onActivityResult(inRequestCode, inResultCode, inData);

        // Store purchases and social sign-ins report back to the activity that started them.
        WHTFeatureManager.getInstance().getStore().handleActivityResult(inRequestCode, inResultCode, inData);
        WDTFacebookAuthenticator.getInstance().onActivityResult(inRequestCode, inResultCode, inData);
        WDTTwitterAuthenticator.getInstance().onActivityResult(inRequestCode, inResultCode, inData);
        // The postcard screen waits for the library and camera results as local broadcasts.
        WDTIntentUtils.broadcastImageResult(inRequestCode, inResultCode, inData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        // The root interface returns true when it consumed the item; only then is the superclass
        // skipped.
        return getRootInterface().onOptionsItemSelected(inItem) || super.onOptionsItemSelected(inItem);
    }

    @Override
    public boolean onKeyDown(int inKeyCode, KeyEvent inEvent) {
        return getRootInterface().onKeyDown(inKeyCode, inEvent) || super.onKeyDown(inKeyCode, inEvent);
    }

    @Override
    public void onBackPressed() {
        // When the root interface does not handle back, the default handling pops a full-screen
        // fragment or finishes the activity.
        if (!getRootInterface().onBackPressed()) {
            super.onBackPressed();
        }
    }
    // --Lifecycle

    // ++Getters & Setters
    public WHTInterfaceManagerListener getInterfaceManagerListener() {
        // The same object is installed as the root interface's listener in loadRootInterface.
        return interfaceManager;
    }

    @Override
    public WHTHeaderBar getHeaderBar() {
        return headerBar;
    }

    public void setHeaderBar(WHTHeaderBar inHeaderBar) {
        headerBar = inHeaderBar;
        // As the support action bar, the toolbar routes its menu items to onOptionsItemSelected.
        setSupportActionBar(inHeaderBar);
    }
    // --Getters & Setters

    // ++Info popup
    public void showInfoPopupViewWithText(String inText) {
        getInfoPopup().show(inText);
    }

    public void showInfoPopupViewWithTextOnClickClose(String inText) {
        getInfoPopup().showWithClickClose(inText);
    }

    public void hideInfoPopupView() {
        getInfoPopup().hide();
    }
    // --Info popup

    // ++Interface
    public void openLocationFragmentAnimation() {
        // fullScreenLayout is also the container that showFullScreenFragment adds into.
        getRootInterface().animateOpenLocationFragment(findViewById(R.id.fullScreenLayout));
    }

    public void closeLocationFragmentAnimation() {
        getRootInterface().animateCloseLocationFragment(findViewById(R.id.fullScreenLayout));
    }

    public void showSettingsFragment() {
        // If the config names no such class and null comes back, showFullScreenFragment does
        // nothing.
        showFullScreenFragment(WHTFragmentHelper.constructFragmentByConfigClass("Settings"));
    }

    public void showSupportFragment() {
        showFullScreenFragment(WHTFragmentHelper.constructFragmentByConfigClass("Support"));
    }
    // --Interface

    // ++Private Methods
    /**
     * Builds the root interface named by the media config into the content layout, replacing the
     * one shown before.
     */
    private void loadRootInterface() {
        if (interfaceManager != null) {
            // The old interface is detached before setContentView discards its views.
            interfaceManager.removeInterface(this);
        }
        // The toolbar and fullScreenLayout ids used below are looked up in this layout.
        setContentView(WHTInterfaceManager.getContentLayoutResId());
        setHeaderBar((WHTHeaderBar) findViewById(R.id.toolbar));
        // The old popup belonged to the replaced content, so the next getInfoPopup call creates a
        // new one.
        infoPopup = null;

        interfaceManager = WHTInterfaceManager.loadInterface(this);
        // The manager listens to its own root interface; getInterfaceManagerListener returns this
        // same object.
        interfaceManager.getRootInterface().setInterfaceManagerListener(interfaceManager);
    }

    private WHTBaseInterface getRootInterface() {
        // Throws NullPointerException if called before the first loadRootInterface.
        return interfaceManager.getRootInterface();
    }

    private WDTInfoPopup getInfoPopup() {
        if (infoPopup == null) {
            infoPopup = new WDTInfoPopup(this);
        }
        return infoPopup;
    }

    private void showFullScreenFragment(Fragment inFragment) {
        if (inFragment != null) {
            // The four animations are enter, exit, pop enter and pop exit; add keeps the root
            // interface underneath, and the back stack entry lets back remove the fragment.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.transition_from_right, R.anim.transition_to_left, R.anim.transition_to_right, R.anim.transition_from_left)
                    .add(R.id.fullScreenLayout, inFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * A notification opens this activity with the push alert in its intent; the interfaces and the
     * location screen take it from the sticky event.
     */
    private void handlePushIntent(Intent inIntent) {
        // Returns null for intents without an alert, such as a normal launch, and then nothing is
        // posted.
        final WDTPushAlert pushAlert = WDTPushAlertHelper.getPushAlertFromIntent(inIntent);
        if (pushAlert != null) {
            WDTEventPushAlertReceived.postStickyEvent(pushAlert, WDTPushAlertHelper.getLocationForPushAlert(pushAlert));
        }
    }
    // --Private Methods
}
