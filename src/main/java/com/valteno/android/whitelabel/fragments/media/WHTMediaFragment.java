/*
 * Builds a media screen from a config map: initFromConfig turns the "feeds" array into a
 * WHTMediaProvider and reads the header title and a layout name, and onCreateView inflates that
 * layout and hands it the provider. onActivityCreated then flags any twitter feed, creates one
 * child sub-fragment per feed in a single transaction (loadMediaConfig), and finally builds the
 * header bar. The order matters, because loading sets allowsUpdates and rightButtonClickListener,
 * which setupHeaderBar reads to pick the right-hand button. While resumed, the fragment listens
 * for push alert events and clears them when the first feed is a media alerts feed.
 */
package com.valteno.android.whitelabel.fragments.media;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valteno.android.common.push.WDTEventPushAlertReceived;
import com.valteno.android.common.push.WDTGooglePushService;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.extras.WDTMap;
import com.valteno.android.location.feeds.media.WDTMediaFeed;
import com.valteno.android.utils.WDTGsonUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.fragments.media.layouts.WHTMediaLayoutInterface;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTAppsFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTBlogFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTFacebookFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTLiveStreamingFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTMediaAlertListFragment;
import com.valteno.android.whitelabel.fragments.media.subfragments.WHTTwitterFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

import org.greenrobot.eventbus.Subscribe;

import java.util.Locale;

public class WHTMediaFragment extends WHTBaseFragment {
    public static final String TAG = "Media";

    /**
     * Set in onActivityCreated when any feed's account type is "twitter"; the shown code only ever
     * sets it to true.
     */
    private boolean hasTwitterFeed              = false;
    /**
     * Taken from a twitter sub-fragment, or from a cj sub-fragment only when cj is the sole feed;
     * used for the header bar's right button.
     */
    private View.OnClickListener rightButtonClickListener;
    private WHTMediaLayoutInterface layout;
    private WHTMediaProvider mediaProvider;
    protected String mHeaderText                = null;
    /**
     * Zero means no layout has been resolved yet; initFromConfig replaces zero with the default
     * media layout.
     */
    private int layoutResId                     = 0;
    /**
     * Copied from allowUpdatesForIndex for a "cj" feed; if several cj feeds exist, the last one
     * read wins.
     */
    private boolean allowsUpdates               = false;

    @Override
    protected void initFromMediaConfig() {
        initFromConfig();
    }

    @Override
    public View onCreateView(LayoutInflater inInflater,
                             ViewGroup inContainer,
                             Bundle inSavedInstanceState) {

        // Populate data from the saved instance state, if available.
        restoreInstanceState(inSavedInstanceState);

        // Inflate base layout for media layout
        View view = inInflater.inflate(layoutResId, inContainer, false);
        // The root view of the configured layout must implement WHTMediaLayoutInterface, or this
        // cast throws ClassCastException.
        layout = (WHTMediaLayoutInterface) view;
        // The provider is whatever initFromConfig built, which stays unset if the config had no
        // "feeds" array.
        layout.setMediaProvider(mediaProvider);

        return view;
    }

    @Override
    public String getMediaConfigTag() {
        return TAG;
    }

    public WHTMediaProvider getMediaProvider() {
        return mediaProvider;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check for presence of twitter
        WHTMediaProvider provider = getMediaProvider();
        // Scans every feed; one twitter entry is enough to keep the flag true for setupHeaderBar.
        int count = provider.feedsCount();
        for (int i = 0; i < count; ++i) {
            final String accountType = provider.accountTypeForIndex(i);
            if (accountType.equals("twitter")) {
                hasTwitterFeed = true;
            }
        }
        layout.setActivity(getActivity());
        // loadMediaConfig must run before setupHeaderBar, because it decides allowsUpdates and the
        // right button's listener.
        loadMediaConfig();
        setupHeaderBar();
    }

    protected void setupHeaderBar() {
        // A details screen opened from a section header has no interface listener of its own.
        if (mInterfaceListener == null || mInterfaceListener.allowsCustomHeader()) {
            // The header bar belongs to the hosting activity, which is assumed to be a
            // WHTMainActivity.
            WHTMainActivity mActivity = (WHTMainActivity) getActivity();
            WHTHeaderBar headerBar = mActivity.getHeaderBar();
            if (headerBar != null) {
                headerBar.reset();

                if (mHeaderText != null) {
                    headerBar.setTitle(mHeaderText);
                }

                // A right button appears only when there is exactly one feed, and allowsUpdates is
                // checked first. For example, a lone "cj" feed with updates allowed gets the
                // upload icon, while a lone "twitter" feed gets the compose icon.
                if (getMediaProvider().feedsCount() == 1) {
                    if (allowsUpdates) {
                        ImageView item = new ImageView(getActivity());
                        item.setAdjustViewBounds(true);
                        item.setImageResource(R.drawable.ic_action_upload);
                        item.setColorFilter(getResources().getColor(R.color.headerbarButtonColor));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        // The margin is 5 raw pixels, not density-independent pixels.
                        params.rightMargin = 5;
                        item.setLayoutParams(params);
                        headerBar.addRightItem(item);

                        // The button is still added when no listener was captured; it then simply
                        // does nothing when tapped.
                        if (rightButtonClickListener != null) {
                            item.setOnClickListener(rightButtonClickListener);
                        }
                    } else if (hasTwitterFeed) {
                        ImageView item = new ImageView(getActivity());
                        item.setAdjustViewBounds(true);
                        item.setImageResource(R.drawable.compose);
                        item.setColorFilter(Color.WHITE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        params.rightMargin = 5;
                        item.setLayoutParams(params);
                        headerBar.addRightItem(item);

                        if (rightButtonClickListener != null) {
                            item.setOnClickListener(rightButtonClickListener);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Rebuilds the shared header bar only while attached and only when the fragment becomes
        // visible again; setupHeaderBar resets the bar first, so earlier items are dropped.
        if (true == isAdded()) {
            if (hidden == false) {
                setupHeaderBar();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WDTEventBusHelper.register(this);
        // The sticky alert event is delivered right away, so an alert that arrived while the
        // fragment was paused is handled on resume.
        this.onEvent(WDTEventPushAlertReceived.getStickyEvent());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so events are received only while resumed.
        WDTEventBusHelper.unregister(this);
    }

    private WHTMediaSubFragment createSubFragment(final String inAccountType,
                                               final WDTMediaFeed inFeed,
                                               final String inTitle,
                                               final String inImageName) {
        // Stays null for an account type none of the checks match, and the caller then skips that
        // feed.
        WHTMediaSubFragment fragment = null;

        // Determine which fragment to create from the account type
        if (WHTMediaFragment.isVideoType(inAccountType)) {
            // Video and cj fragments are built by name through the helper; the other types are
            // built directly.
            fragment = WHTFragmentHelper.constructMediaFragmentByAccountType("Video");
        } else if (WHTMediaFragment.isLiveVideoType(inAccountType)) {
            fragment = new WHTLiveStreamingFragment();
        } else if (WHTMediaFragment.isCellJournalistType(inAccountType)) {
            fragment = WHTFragmentHelper.constructMediaFragmentByAccountType("CellJournalist");
        } else if (WHTMediaFragment.isFacebookType(inAccountType)) {
            fragment = new WHTFacebookFragment();
        } else if (WHTMediaFragment.isTwitterType(inAccountType)) {
            fragment = new WHTTwitterFragment();
        } else if (WHTMediaFragment.isRssType(inAccountType)) {
            fragment = new WHTBlogFragment();
        } else if (WHTMediaFragment.isMediaAlertsType(inAccountType)) {
            fragment = new WHTMediaAlertListFragment();
        } else if (WHTMediaFragment.isAppStoreType(inAccountType)) {
            fragment = new WHTAppsFragment();
        }

        // Configure the fragment if one was created
        if (fragment != null) {
            fragment.setParentFragment(this);
            fragment.setFeed(inFeed, inTitle, inImageName);

            // The fragment gets this fragment's config JSON after its feed is set, and only when
            // that JSON exists.
            JsonObject config = getMediaConfigJson();
            if (config != null) {
                fragment.setMediaConfig(config);
            }
        }

        return fragment;
    }

    private void loadMediaConfig() {
        // Basic null-check
        if (mediaProvider != null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();

            // With exactly one feed, each created sub-fragment has its headers removed.
            boolean onlyFeed = false;

            if (mediaProvider.feedsCount() == 1) {
                onlyFeed = true;
            }

            final int length = mediaProvider.feedsCount();
            for (int i = 0; i < length; ++i) {
                // Retrieve data associated with feed at index
                final String      accountType   = mediaProvider.accountTypeForIndex(i);
                final WDTMediaFeed mediaFeed     = mediaProvider.feedForIndex(i);
                final String      title         = mediaProvider.titleForIndex(i);
                final String      imageName     = mediaProvider.imageNameForIndex(i);

                WHTMediaSubFragment fragment    = null;

                if (accountType.equals("cj")) {
                    allowsUpdates = mediaProvider.allowUpdatesForIndex(i);
                }

                fragment = createSubFragment(accountType, mediaFeed, title, imageName);

                if (fragment != null) {
                    // Records the feed's position in the provider on the sub-fragment.
                    fragment.mFeedIndex = i;
                    // Remove headers if only one media feed exists
                    if (onlyFeed == true) {
                        fragment.setNoHeaders();
                    }

                    // Add fragment to layout
                    layout.setMediaSubFragment(fragment);

                    final boolean isVideoType = WHTMediaFragment.isVideoType(accountType);
                    final boolean isLiveVideoType = WHTMediaFragment.isLiveVideoType(accountType);

                    final boolean isFacebookType = WHTMediaFragment.isFacebookType(accountType);
                    final boolean isRssType = WHTMediaFragment.isRssType(accountType);
                    final boolean isMediaAlertsType = WHTMediaFragment.isMediaAlertsType(accountType);
                    final boolean isAppStoreType = WHTMediaFragment.isAppStoreType(accountType);

                    // Every recognised type gets the ADAPTER layout and the details view. The
                    // branches differ only in which type's header listener is captured.
                    if (isVideoType || isLiveVideoType ||
                            isFacebookType || isRssType ||
                            isMediaAlertsType || isAppStoreType) {
                        fragment.setLayout(WHTMediaSubFragment.SUB_FRAGMENT_LAYOUT.ADAPTER);
                        fragment.setAsDetailsView();
                    } else if (WHTMediaFragment.isCellJournalistType(accountType)) {
                        fragment.setLayout(WHTMediaSubFragment.SUB_FRAGMENT_LAYOUT.ADAPTER);
                        fragment.setAsDetailsView();

                        // Set CJ's header right button click listener to propagate click event
                        if (length == 1) {
                            // The cj listener is kept only when cj is the single feed, matching
                            // the single-feed check in setupHeaderBar.
                            rightButtonClickListener = fragment.getOnDetailsViewHeaderRightButtonClickListener();
                        }
                    } else if (WHTMediaFragment.isTwitterType(accountType)) {
                        // Use the twitter fragment's header right button click listener to propagate the click event
                        rightButtonClickListener = fragment.getOnDetailsViewHeaderRightButtonClickListener();
                        fragment.setLayout(WHTMediaSubFragment.SUB_FRAGMENT_LAYOUT.ADAPTER);
                        fragment.setAsDetailsView();
                    }

                    // Let layout determine where fragment is added
                    int resId = layout.getFragmentContainerId(fragment, accountType);
                    // Skips a zero container id, and skips a container that already holds a
                    // fragment, such as one the child fragment manager restored.
                    if (resId != 0 && fm.findFragmentById(resId) == null) {
                        WHTFragmentHelper.addFragment(fragmentTransaction, getActivity(), fragment, fragment.getTag(), resId);
                    }
                }
            }

            // All sub-fragments are added in one commit, after the loop.
            fragmentTransaction.commit();
        }
    }

    public void initFromConfig() {
        if (mConfig != null) {
            JsonObject data                  = mConfig.toJson();
            JsonArray feedJsonArray         = WDTGsonUtils.arrayForKey(data, "feeds");

            if (feedJsonArray != null) {
                // When "feeds" is missing, the previous provider, if any, is kept.
                mediaProvider = new WHTMediaProvider(feedJsonArray);
            }
            // The title may be null, in which case setupHeaderBar leaves the header title
            // untouched.
            mHeaderText = WDTGsonUtils.stringForKey(data, "title");

            final String layoutStr = mConfig.stringForKey("collectionLayoutPhone");
            // An id left over from an earlier config survives when this key is absent. Otherwise,
            // a value of "Grid" becomes "media_layout_grid" and is looked up among layout
            // resources. Locale.ROOT keeps the lowercasing the same in every device locale.
            if (layoutStr != null) {
                // Look up the layout resource by name
                layoutResId = WDTResourceUtils.getResourceIdByName(String.format("media_layout_%s", layoutStr.toLowerCase(Locale.ROOT)), "layout");
            }

            // If the resource does not exist default to a media layout
            if (layoutResId == 0) {
                // Default media layout
                layoutResId = R.layout.media_layout_default;
            }
        }
    }

    @Override
    public void setMediaConfig(WDTMap inConfig) {
        // Runs after the base class has handled the new config, so that initFromConfig reads the
        // updated config.
        super.setMediaConfig(inConfig);

        // Rebuilds the provider, title and layout from the new config.
        initFromConfig();
    }

    @Subscribe
    public void onEvent(WDTEventPushAlertReceived inEvent) {
        // Only applies if media alerts is the first feed
        if (isMediaAlertsType(mediaProvider.accountTypeForIndex(0))) {
            // Clears the sticky event so it is not delivered again, then clears notifications
            // still pending.
            WDTEventBusHelper.clearSticky(inEvent);
            WDTGooglePushService.clearUnhandledNotifications();
        }
    }

    /**
     * Checks if the given account matches a specific type.
     * @param inAccountType is the account type.
     * @return true if matched. False otherwise.
     */
    private static boolean isVideoType(final String inAccountType) {
        // Calling equals on the literal makes a null account type return false. The comparison is
        // case-sensitive, so "Video" does not match.
        return ("video".equals(inAccountType));
    }

    private static boolean isLiveVideoType(final String inAccountType) {
        return ("liveVideo".equals(inAccountType));
    }

    private static boolean isCellJournalistType(final String inAccountType) {
        return ("cj".equals(inAccountType));
    }

    private static boolean isFacebookType(final String inAccountType) {
        return ("facebook".equals(inAccountType));
    }

    private static boolean isTwitterType(final String inAccountType) {
        return ("twitter".equals(inAccountType));
    }

    private static boolean isRssType(final String inAccountType) {
        return ("rss".equals(inAccountType));
    }

    private static boolean isMediaAlertsType(final String inAccountType) {
        return ("mediaAlerts".equals(inAccountType));
    }

    private static boolean isAppStoreType(final String inAccountType) {
        return ("appStore".equals(inAccountType));
    }
}
