/*
 * Shows a Facebook post feed in one of three layouts reported by the base class: a scrolling list,
 * a block of up to three full-width posts, or a horizontal strip of up to five fixed-width posts.
 * setFeed supplies the feed, and onResume refreshes it when one is set. The refresh methods
 * rebuild the layout in use; the list layout does so through bindAdapter. A login button in the
 * view stays visible until WDTFacebookAuthenticator reports authorization. This is tracked by an
 * observer registered in initLoginButton and removed in onDestroyView. Tapping a post opens its
 * link in a web fragment.
 */
package com.valteno.android.whitelabel.fragments.media.subfragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.valteno.android.common.social.WDTFacebookAuthenticator;
import com.valteno.android.common.social.WDTFacebookFeed;
import com.valteno.android.common.social.WDTFacebookPost;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaFragment;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;
import com.valteno.android.whitelabel.fragments.web.WHTSimpleWebFragment;
import com.valteno.android.whitelabel.managers.WHTMediaConfigManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class WHTFacebookFragment extends WHTMediaSubFragment {

	public final static String TAG = "facebook";

    // View class fields
	private WDTFacebookFeed feed;

    // Adapter + views
	private FacebookPostAdapter adapter;
	/**
	 * listView is set only for the list layout.
	 */
	private ListView listView;
	/**
	 * contentLayout is set only for the block and strip layouts.
	 */
	private LinearLayout contentLayout;
	/**
	 * Kept so the observer is registered at most once per view on the shared authenticator and can
	 * be removed later.
	 */
	private Observer authObserver;

    /*********************************************************************************************
     * View Lifecycle
     ********************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
        View view = null;

        // A layout type without a case here leaves view null and reaches the exception below.
        switch (super.getLayoutToUse()) {
            case ADAPTER:
                view = inInflater.inflate(R.layout.fragment_facebook_details_list, inContainer, false);

                // ListView
                listView = (ListView) view.findViewById(android.R.id.list);

                // Set list items click listeners
                setSwipeRefreshLayout(R.id.swipeRefreshLayout, view, this.feed);
                listView.setOnItemClickListener(mOnFeedListViewItemClickListener);
                break;

            case CUSTOM_BLOCK:
                view = inInflater.inflate(R.layout.fragment_facebook_block, inContainer, false);

                // Init views
                contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);
                break;

            case CUSTOM_HORIZONTALSCROLL:
                view = inInflater.inflate(R.layout.fragment_facebook_horizontalscroll, inContainer, false);

                // Init views
                contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);
                break;

            default:
                break;
        }

        // Check view for null
        if (view == null) {
            throw new RuntimeException("Layout not defined for WHTFacebookFragment");
        }

        // Init base views
        super.initBaseViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle inSavedInstanceState) {
        // The login button is set up here, after onCreateView has built the view, because
        // initLoginButton finds it through getView().
        super.onActivityCreated(inSavedInstanceState);

        // init facebook layouts
        initLoginButton();
    }

    @Override
	public void onResume() {
		super.onResume();

        // feed stays null until setFeed runs, and the refresh is skipped in that case.
        if (feed != null) {
            feed.refresh(false);
        }
	}

    @Override
    public void onDestroyView() {
        // Removing the observer stops later auth changes from calling into a fragment that has no
        // view. Clearing the field lets the next view creation register a fresh one.
        if (authObserver != null) {
            WDTFacebookAuthenticator.getInstance().deleteObserver(authObserver);
            authObserver = null;
        }
        super.onDestroyView();
    }

    /*********************************************************************************************
     * Class
     ********************************************************************************************/

    private void initLoginButton() {
        // ensure fragment is added to calling activity
        if (isAdded()) {

            // The isAdded check above also turns late observer callbacks into no-ops. The view
            // must contain R.id.facebookLogin, since the result is used without a null check.
            final View loginButton = getView().findViewById(R.id.facebookLogin);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View inView) {
                    // Turns off the config manager's unload-on-suspend setting before the Facebook
                    // login starts.
                    WHTMediaConfigManager.getInstance().setUnloadFragmentsOnSuspend(false);
                    WDTFacebookAuthenticator.getInstance().initiateFacebookLogin(null, null);
                }
            });

            final WDTFacebookAuthenticator authenticator = WDTFacebookAuthenticator.getInstance();
            // The observer is created once per view. On each update it re-runs this method only if
            // the authenticator now reports authorized, which hides the button. An update while
            // unauthorized changes nothing.
            if (authObserver == null) {
                authObserver = new Observer() {
                    @Override
                    public void update(Observable observable, Object o) {
                        if (authenticator.isAuthorized()) {
                            initLoginButton();
                        }
                    }
                };
                authenticator.addObserver(authObserver);
            }

            boolean authorized = WDTFacebookAuthenticator.getInstance().isAuthorized();
            // Matches the state at this moment: hidden when authorized, shown otherwise.
            loginButton.setVisibility(authorized ? View.GONE : View.VISIBLE);
        }
    }

    private void bindAdapter() {
        // Bind adapter if not yet created
        if (super.getLayoutToUse() == SUB_FRAGMENT_LAYOUT.ADAPTER &&
                adapter == null) {
            // A null list means no data yet. refreshAdapterLayout retries, and the adapter is
            // recreated with the feed's current list.
            ArrayList<WDTFacebookPost> items = (ArrayList<WDTFacebookPost>) feed.getFeedItems();
            if (items != null) {
                // The adapter wraps the feed's own list. If getFeedItems returns something other
                // than an ArrayList, the cast above throws.
                adapter = new FacebookPostAdapter(this, R.layout.listitem_facebook, items);
                listView.setAdapter(adapter);
            }
        }
    }

    /********************************************************************************************
     * WHTMediaSubFragment
     *******************************************************************************************/

    @Override
    public void setFeed(Object inFeed, String inTitle, String inImage) {
        // Any feed that is not a WDTFacebookFeed makes this cast throw. setBase gets the same
        // feed.
        this.feed = (WDTFacebookFeed)inFeed;
        super.setBase(inTitle, inImage, this.feed);
    }

    @Override
	protected void onFeedHeaderClick() {
        // Opens a media fragment in detail mode with the parent's config and this feed's index
        // selected. It is added over fullScreenLayout and placed on the back stack.
        WHTMediaFragment mediaFragment = new WHTMediaFragment();
        mediaFragment.setMediaConfig(mParentMediaFragment.getMediaConfig());
        mediaFragment.setAsDetailView();
        mediaFragment.getMediaProvider().setSelectedIndex(mFeedIndex);

        getActivity().getSupportFragmentManager().beginTransaction()
                                                // Add animations
                                                .setCustomAnimations(
                                                    R.anim.transition_from_right,
                                                    R.anim.transition_to_left,
                                                    R.anim.transition_to_right,
                                                    R.anim.transition_from_left)

                                                .add(R.id.fullScreenLayout, mediaFragment)
                                                .addToBackStack("test")
                                                .commit();
	}

	@Override
	protected void onFeedItemClick(int inIndex) {
        // inIndex indexes the feed's current list. The web fragment receives, through its
        // arguments bundle, the post's link URL, this sub-fragment's title and a visible toolbar.
        WDTFacebookPost post = (WDTFacebookPost) feed.getFeedItems().get(inIndex);

        String url = post.getLinkUrl();

        WHTSimpleWebFragment fragment = new WHTSimpleWebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", mTitle);
        args.putBoolean("toolbarHidden", false);
        fragment.setArguments(args);

        Fragment previousFragment;
        // In the details view this fragment is what is on screen, so it is hidden. In preview, the
        // parent media fragment that hosts it is hidden instead. Either one reappears when the
        // back stack pops.
        if (super.isDetailsView()) {
            previousFragment = this;
        } else {
            previousFragment = super.mParentMediaFragment;
        }

        getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.transition_from_right,
                                R.anim.transition_to_left,
                                R.anim.transition_to_right,
                                R.anim.transition_from_left)

                        .add(R.id.fullScreenLayout, fragment)
                        .hide(previousFragment)
                        .addToBackStack(null)
                        .commit();
	}

    @Override
    public View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener() {
        // This feed has no action for the header's right button.
        return null;
    }

    /********************************************************************************************
     * Custom Block
     *******************************************************************************************/

    @Override
    protected void refreshCustomBlockLayout(List<?> inData) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            contentLayout.removeAllViews();

            // Show up to 3 posts
            int count = (inData.size() < 3) ? inData.size() : 3;
            for (int i = 0; i < count; i++) {
                addPostBlock(i, (WDTFacebookPost) inData.get(i), inflater, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /*********************************************************************************************
     * Custom Horizontal Scroll
     ********************************************************************************************/


    @Override
    protected void refreshCustomHorizontalScrollLayout(List<?> inData) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Strip items use a fixed width from a dimension resource. At most five posts are
            // shown, so 12 give 5.
            int postItemWidth = getResources().getDimensionPixelSize(
                    R.dimen.facebook_horizontalscrollview_listitem_width);

            contentLayout.removeAllViews();

            int count = (inData.size() < 5) ? inData.size() : 5;
            for (int i = 0; i < count; i++) {
                addPostBlock(i, (WDTFacebookPost) inData.get(i), inflater, postItemWidth);
            }
        }
    }

    @Override
    protected void refreshAdapterLayout(List<?> inData) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Runs only while attached. Clearing adapter makes bindAdapter build a new one over
            // the feed's own list, not inData.
            adapter = null;
            bindAdapter();
        }
    }

    /*********************************************************************************************
     * Class
     ********************************************************************************************/

    private void addPostBlock(int inIndex, WDTFacebookPost inPost, LayoutInflater inInflater, int inWidth) {

        // Inflate block layout
        LinearLayout currentLayout = (LinearLayout) inInflater.inflate(
                R.layout.listitem_facebook_block, null);

        // Set block layout params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                            inWidth,
                                                            ViewGroup.LayoutParams.MATCH_PARENT
                                                        );

        // Set right margin
        layoutParams.rightMargin = 10;
        // The block is inflated without a parent, so these params are what the containing layout
        // uses: the given width, full height and a 10-pixel right gap. The index tag and the
        // shared item listener follow.
        currentLayout.setLayoutParams(layoutParams);

        // Set tag
        currentLayout.setTag(inIndex);

        // Set click listener
        currentLayout.setOnClickListener(mOnFeedItemClickListener);

        // Set avatar image view
        ImageView avatarView = (ImageView) currentLayout.findViewById(R.id.fromUserImageView);
        String avatarUrl = inPost.getAvatarUrl();
        // An empty avatar URL skips loading, leaving the inflated image view as it is.
        if (!"".equals(avatarUrl)) {
            Picasso.with(getActivity()).load(avatarUrl).into(avatarView);
        }

        // Set user's name
        TextView userNameText = (TextView) currentLayout.findViewById(R.id.fromUserNameTextView);
        userNameText.setText(inPost.getProfileName());

        // Set post message
        TextView postText = (TextView) currentLayout.findViewById(R.id.postText);
        postText.setText(inPost.getText());

        // Add item to parent
        contentLayout.addView(currentLayout);
    }

    /**
     * Formats the time elapsed since startMs as one truncated unit. Under 60 s it uses seconds,
     * under an hour minutes, under a day hours, and days beyond that. For example, 90 s gives
     * "1m", 7,200 s gives "2h" and 90,000 s gives "1d".
     */
    private String formatTimeSince(long startMs) {
        Date curDate = new Date();

        long dateMs = curDate.getTime();
        int diffS = (int) ((dateMs - startMs) / 1000);

        String timeFormat;
        if (diffS < 60) {
            timeFormat = String.format("%ss", diffS);
        } else if (diffS < 3600) {
            timeFormat = String.format("%sm", (int)(diffS / 60.0));
        } else if (diffS < 86400) { // 24 hours
            timeFormat = String.format("%sh", (int)(diffS / 3600.0));
        } else { // 24 hours or more
            timeFormat = String.format("%sd", (int)(diffS / 86400.0));
        }

        return timeFormat;
    }

    /********************************************************************************************
     * Media Adapter Fragment
     *******************************************************************************************/

    private static class FacebookPostAdapter extends ArrayAdapter<WDTFacebookPost> {

        /**
         * A weak reference, so the adapter does not keep the fragment reachable. getView reads it
         * for the activity and for time formatting.
         */
        private WeakReference<WHTFacebookFragment> fragmentRef;
        private int layoutResource = 0;
        private LayoutInflater inflater;

        /**
         * The fragment must be attached, because its activity gives the context and the cached
         * inflater.
         */
        public FacebookPostAdapter(WHTFacebookFragment inFragment, int inLayoutResource, List<WDTFacebookPost> inObjects) {
            super(inFragment.getActivity(), inLayoutResource, inObjects);

            // Weak reference to the fragment
            this.fragmentRef = new WeakReference<WHTFacebookFragment>(inFragment);

            inflater = (LayoutInflater) inFragment.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            layoutResource = inLayoutResource;
        }

        @Override
        public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
            FacebookPostViewHolder holder;

            // A new row is inflated and its six child views cached in a holder set as the row's
            // tag. A recycled row keeps its holder but clears both images, so an earlier post's
            // pictures do not linger while the new ones load.
            if (inConvertView == null) {
                holder = new FacebookPostViewHolder();
                inConvertView   = inflater.inflate(layoutResource, inParent, false);

                holder.profileNameView = (TextView) inConvertView.findViewById(R.id.fromUserNameTextView);
                holder.postTextView     = (TextView) inConvertView.findViewById(R.id.postText);
                holder.durationView     = (TextView) inConvertView.findViewById(R.id.durationSincePosting);
                holder.avatarView       = (ImageView) inConvertView.findViewById(R.id.fromUserImageView);
                holder.postImageView    = (ImageView) inConvertView.findViewById(R.id.postImageView);
                holder.likeCountView    = (TextView) inConvertView.findViewById(R.id.likeCount);

                inConvertView.setTag(holder);
            } else {
                holder = (FacebookPostViewHolder) inConvertView.getTag();
                holder.avatarView.setImageBitmap(null);
                holder.postImageView.setImageBitmap(null);
            }

            WDTFacebookPost item = getItem(inPosition);

            WHTFacebookFragment fragment = fragmentRef.get();

            // Set list item data
            holder.profileNameView.setText(item.getProfileName());
            holder.postTextView.setText(item.getText());
            // The post's age comes from its creation date in milliseconds, passed through the
            // fragment's formatTimeSince.
            holder.durationView.setText(fragment.formatTimeSince(item.getDateCreated().getTime()));
            // Locale.US keeps ASCII digits in the like count whatever the device locale.
            holder.likeCountView.setText(String.format(Locale.US, "%d", item.getNumLikes()));

            String postAvatarUrl = getItem(inPosition).getAvatarUrl();
            // The avatar and the post picture are each hidden when their URL is null or empty, and
            // loaded with Glide otherwise. Visibility is set on every bind because rows are
            // recycled.
            boolean avatarVisible = postAvatarUrl != null && !postAvatarUrl.equals("");
            holder.avatarView.setVisibility(avatarVisible ? View.VISIBLE : View.GONE);
            if (avatarVisible) {
                Glide.with(fragment.getActivity())
                        .load(postAvatarUrl)
                        .into(holder.avatarView);
            }

            String postPictureUrl = getItem(inPosition).getHiResPictureUrl();
            boolean postImageVisible = postPictureUrl != null && !postPictureUrl.equals("");
            holder.postImageView.setVisibility(postImageVisible ? View.VISIBLE : View.GONE);
            if (postImageVisible) {
                Glide.with(fragment.getActivity())
                        .load(postPictureUrl)
                        .into(holder.postImageView);
            }

            return inConvertView;
        }

        /**
         * Holds a row's child views so each is looked up only once, when the row is inflated.
         */
        private static class FacebookPostViewHolder {
            TextView profileNameView;
            TextView postTextView;
            TextView durationView;
            ImageView avatarView;
            TextView likeCountView;
            ImageView postImageView;
        }
    }

}
