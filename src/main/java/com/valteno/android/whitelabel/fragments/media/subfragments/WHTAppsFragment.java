package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.feeds.WDTMediaAppStoreListFeed;
import com.valteno.android.networking.WDTUrlCallback;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * More Apps fragment, for the Apps Feed View
 */
public class WHTAppsFragment extends WHTMediaSubFragment {

    private ListView appListView;
    private LinearLayout customBlockLayout;
    private AppsAdapter adapter;
    private WDTMediaAppStoreListFeed appStoreFeed;

    private HashMap<String, Bitmap> appIcons;
    private HashMap<String, String> appDescriptions;

    @Override
    public View onCreateView(LayoutInflater inInflater, final ViewGroup inContainer, Bundle inSavedInstanceState) {
        View fragmentView = null;

        // Both caches are keyed by appId and start empty every time the view is recreated.
        appIcons = new HashMap<>();
        appDescriptions = new HashMap<>();

        // Inflate the layout
        switch (super.getLayoutToUse()) {
            case ADAPTER:
                fragmentView = inInflater.inflate(R.layout.fragment_more_apps_details_list, inContainer, false);
                this.appListView = (ListView) fragmentView.findViewById(android.R.id.list);

                // appStoreFeed must already be set through setFeed, because it is handed to the
                // swipe refresh here.
                super.setSwipeRefreshLayout(R.id.swipeRefreshLayout, fragmentView, this.appStoreFeed);
                appListView.setOnItemClickListener(mOnFeedListViewItemClickListener);

                if (!super.isDetailsView()) {
                    this.appListView.setDividerHeight(0);
                }
                break;
            case CUSTOM_BLOCK:
                fragmentView = inInflater.inflate(R.layout.fragment_more_apps_block, inContainer, false);
                this.customBlockLayout = (LinearLayout) fragmentView.findViewById(R.id.mediaMoreAppsBlockContentLayout);
                break;
			default:
				break;
        }
        // Any layout type other than ADAPTER or CUSTOM_BLOCK fails fast here.
        if (fragmentView == null) {
            throw new RuntimeException("Layout not defined for WHTAppsFragment");
        }

        // Initialize the base views for this WHTMediaSubFragment like the title, the update button and more...
        super.initBaseViews(fragmentView);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle inSavedInstanceState) {
        super.onActivityCreated(inSavedInstanceState);

        // This is a setting on the shared config manager, so it also applies to fragments other
        // than this one.
        WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh in case data is available in cache
        this.appStoreFeed.refresh(true);
    }

    // populate the ListView using an ArrayAdapter
    private void populateAdapter() {
        // The adapter is created once and wraps the feed's list directly. Later calls only notify
        // it of changes. getFeedItems must return an ArrayList or the cast throws. If it returns
        // null, no adapter is made, and the next call tries again.
        if (this.adapter == null) {
            ArrayList<WDTMediaAppStoreListFeed.AppInfo> listData = (ArrayList<WDTMediaAppStoreListFeed.AppInfo>) this.appStoreFeed.getFeedItems();

            if (listData != null) {
                this.adapter = new AppsAdapter(this, R.layout.listitem_more_apps, listData);
                this.appListView.setAdapter(this.adapter);
            }
        } else {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void refreshCustomBlockLayout(List<?> inData) {
        // Skips the rebuild when the fragment is detached or there is nothing to show. Because of
        // the size check, count below is never 0, so the weight division is safe.
        if ((getActivity() != null) && (inData != null) && (inData.size() > 0)) {
            fetchDescriptions();

            /**
             * Get the different columns that we need (1 for mobile 2 for tablet), and the items weight in order to split the
             * layout in columns that fits the entire width.
             * If there are less apps to display than 2 (tablet) / 1 (mobile), then the layout will not fill the whole screen
             * width.
             */
            int count;
            // Worked numbers: phone gives 1 column with weight 1.0. Tablet with 5 apps gives 2
            // columns with weight 0.5 each. Tablet with 1 app gives count 1 and weight 1.0.
            if (WDTDeviceUtils.isPhone()) {
                count = 1;
            } else {
                count = 2;
            }
            if (inData.size() < count) {
                count = inData.size();
            }
            float weight = 1f / (float) count;

            // Layout parameters each item has, for the columns
            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // This single LayoutParams instance is shared by every item view added below.
            itemLayoutParams.weight = weight;

            // Remove all previous views
            this.customBlockLayout.removeAllViews();

            LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only the first count apps are shown in the block. Any further items are left out.
            for (int i = 0; i < count; i++) {

                View convertView = mInflater.inflate(R.layout.listitem_more_apps_block, this.customBlockLayout, false);
                convertView.setLayoutParams(itemLayoutParams);

                ImageView appIconView = (ImageView) convertView.findViewById(R.id.appIcon);
                TextView appNameView = (TextView) convertView.findViewById(R.id.appName);

                WDTMediaAppStoreListFeed.AppInfo app = (WDTMediaAppStoreListFeed.AppInfo) inData.get(i);

                // Set the app name (displayed title in layout)
                appNameView.setText(app.name);

                // Fill the app icon
                appIconView.setTag("appicon_" + app.appId);
                // Shows whatever bitmap is cached for this appId. When none is cached, the value
                // is null and the view shows no bitmap until the icon below is loaded.
                appIconView.setImageBitmap(this.appIcons.get(app.appId));
                String appIconUri = String.format("https://assets.example/clients/demo/more_great_apps/%s/icon.png", app.appId);
                Picasso.with(getActivity())
                        .load(appIconUri)
                        .into(appIconView);

                this.customBlockLayout.addView(convertView);
            }
        }
    }

    @Override
    protected void refreshAdapterLayout(List<?> inData) {
        if (getActivity() != null) {
            // inData must not be null. A single item gets no divider.
            if ((inData.size() == 1) && (this.appListView != null)) {
                this.appListView.setDividerHeight(0);
            }

            fetchDescriptions();

            populateAdapter();
        }
    }

    private void fetchDescriptions() {
        // getFeedItems must not return null here. Each call enqueues a new request per app in
        // details view, even if the description is already cached.
        List<WDTMediaAppStoreListFeed.AppInfo> apps = this.appStoreFeed.getFeedItems();

        for (final WDTMediaAppStoreListFeed.AppInfo app : apps) {

            // Try to fetch app description when in Details View
            if (isDetailsView()) {
                String appURI = String.format("https://assets.example/clients/demo/more_great_apps/%s/desc.txt", app.appId);
                Request request = new Request.Builder().url(appURI).build();

                WDTUrlCallback callback = new WDTUrlCallback(true) {

                    @Override
                    public void onSuccess(Call inCall, Response inResponse, byte[] inData) {
                        // Decoded with the platform default charset, which is UTF-8 on Android.
                        String text = new String(inData);
                        String appId = app.appId;

                        WHTAppsFragment.this.appDescriptions.put(appId, text);

                        // The description is cached first, so getView can use it when the row is
                        // bound later. Only list rows carry the "apptext_" tag. In the custom
                        // block the lookup finds nothing, and only the cache is updated.
                        ViewGroup containerView = WHTAppsFragment.this.appListView == null ? WHTAppsFragment.this.customBlockLayout : WHTAppsFragment.this.appListView;
                        TextView appDescriptionView = (TextView) containerView.findViewWithTag("apptext_" + appId);

                        if (appDescriptionView != null) {
                            appDescriptionView.setVisibility(View.VISIBLE);
                            appDescriptionView.setText(text);
                        }
                    }

                    @Override
                    public void onFailure(Call inCall, Response inResponse, IOException inException) {
                    }
                };

                WDTLocationManager.getInstance().httpClient().newCall(request).enqueue(callback);
            }
        }
    }

    @Override
    protected void onFeedHeaderClick() {
        // N/A -> the apps do not have (and we don't want) and header
    }

    @Override
    protected void onFeedItemClick(int inItemIndex) {
        Intent intent = null;
        // The adapter must exist. The index comes from the list click, and getCount caps it at 0
        // outside details view.
        WDTMediaAppStoreListFeed.AppInfo app = this.adapter.getItem(inItemIndex);

        // If the app is already installed, then get the LaunchIntent, else go to Google Play to install it
        if (app.appInstalled) {
            Context context = WDTResourceUtils.appContext();
            if (context != null) {
                // getLaunchIntentForPackage returns null for a package with no launcher activity.
                // In that case, nothing is started.
                intent = context.getPackageManager().getLaunchIntentForPackage(app.appId);
            }
        } else {
            // appId is used as the Android package name in the Play Store link.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.appId));
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void setFeed(Object inFeed, String inTitle, String inImageUri) {
        // Must be called before onCreateView and onResume, which both use the feed. The cast
        // throws for any other feed type.
        this.appStoreFeed = (WDTMediaAppStoreListFeed) inFeed;
        super.setBase(inTitle, inImageUri, this.appStoreFeed);
    }

    @Override
    public View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener() {
        // N/A since we don't have a header here
        return null;
    }

    /**
     * Holds the fragment weakly, so the list adapter does not keep a destroyed fragment alive.
     */
    private static class AppsAdapter extends ArrayAdapter<WDTMediaAppStoreListFeed.AppInfo> {

        private static class AppViewHolder {
            TextView appName;
            TextView appButton;
            TextView appDescription;

            ImageView appIconView;
            ImageView appImageView;
        }

        private LayoutInflater inflater;
        private int layoutResId = 0;
        private WeakReference<WHTAppsFragment> fragmentRef;

        public AppsAdapter(WHTAppsFragment inFragment, int inLayoutResourceId, List<WDTMediaAppStoreListFeed.AppInfo> inAppsList) {
            super(inFragment.getActivity(), inLayoutResourceId, inAppsList);

            this.fragmentRef = new WeakReference<WHTAppsFragment>(inFragment);
            this.inflater = (LayoutInflater) inFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = inLayoutResourceId;
        }

        @Override
        public int getCount() {
            int count = 0;
            WHTAppsFragment fragment = this.fragmentRef.get();

            if (fragment != null) {// for safely returning 0 if the fragment was destroyed (just to be sure)
                count = super.getCount();

                // The preview shows at most one app. For example, 4 apps in the feed gives a count
                // of 1.
                if (!fragment.isDetailsView()) {
                    if (count > 1) {// limit the number of items to 1 in case we are not in the details view
                        count = 1;
                    }
                }
            }

            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;

            // Present and layout each item view
            if (convertView == null) {
                // Create a view holder for optimizing the views retrieval
                holder = new AppViewHolder();

                convertView = this.inflater.inflate(this.layoutResId, parent, false);

                holder.appIconView = (ImageView) convertView.findViewById(R.id.appIcon);
                holder.appImageView = (ImageView) convertView.findViewById(R.id.appImage);
                holder.appName = (TextView) convertView.findViewById(R.id.appName);
                holder.appButton = (TextView) convertView.findViewById(R.id.appButton);
                holder.appDescription = (TextView) convertView.findViewById(R.id.appDescText);

                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }

            WDTMediaAppStoreListFeed.AppInfo app = getItem(position);

            // Set the app name
            holder.appName.setText(app.name);

            // Set the button title based on if app is installed or not
            String buttonTitle = app.appInstalled ? "Open" : "Get App";
            holder.appButton.setText(buttonTitle);

            WHTAppsFragment fragment = this.fragmentRef.get();

            // If the fragment is gone, a recycled row keeps the icon, tag and description it had
            // before.
            if (fragment != null) {
                // Fill the app icon and description
                holder.appIconView.setTag("appicon_" + app.appId);
                holder.appIconView.setVisibility(View.VISIBLE);

                holder.appDescription.setTag("apptext_" + app.appId);
                // The description stays empty but visible until the fetch for this appId
                // completes.
                holder.appDescription.setText(fragment.appDescriptions.get(app.appId));
                holder.appDescription.setVisibility(View.VISIBLE);

                // Hide app image view
                holder.appImageView.setVisibility(View.GONE);

                String appIconUri = String.format("https://assets.example/clients/demo/more_great_apps/%s/icon.png", app.appId);
                // Picasso cancels any earlier request on the same ImageView, so a recycled row
                // does not end up with a stale icon.
                Picasso.with(fragment.getActivity())
                        .load(appIconUri)
                        .into(holder.appIconView);
            }

            return convertView;
        }
    }
}
