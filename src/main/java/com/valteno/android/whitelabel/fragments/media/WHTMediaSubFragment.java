/*
 * Base class for a fragment that shows one media feed section. setBase registers an observer on
 * the feed. When the feed notifies it with a list, refreshLayout calls the redraw method that
 * matches the chosen layout, but only while the fragment is active, and then stops any
 * pull-to-refresh spinner. Grid, list and plain view clicks all lead to the subclass's
 * onFeedItemClick, and header taps lead to onFeedHeaderClick. Callers must set the header flags
 * before initBaseViews and must call setBase and initBaseViews before onResume applies the title
 * and image.
 */
package com.valteno.android.whitelabel.fragments.media;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valteno.android.location.feeds.media.WDTMediaFeed;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class WHTMediaSubFragment extends Fragment
{
	protected String mTitle;
	protected boolean mIsDetailsView = false;
	protected int mHeaderImageResource;
	protected WHTBaseFragment mParentMediaFragment;

	protected JsonObject mMediaConfig;
	protected SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Defaults to CUSTOM_BLOCK, so a subclass that never calls setLayout must override
	 * refreshCustomBlockLayout.
	 */
	protected SUB_FRAGMENT_LAYOUT mUseLayout = SUB_FRAGMENT_LAYOUT.CUSTOM_BLOCK;
	/**
	 * Only read in initBaseViews, so it must be set before that call to hide the header or attach
	 * its click listener.
	 */
	protected boolean mNoHeaders = false;
	/**
	 * Index of this section's feed in the media fragment's provider; the details screen opened
	 * from this section's header shows only that feed.
	 */
	protected int mFeedIndex;

	private TextView titleView;
	private ImageView headerImageView;

	public enum SUB_FRAGMENT_LAYOUT
	{
		ADAPTER, CUSTOM_HORIZONTALSCROLL, CUSTOM_BLOCK
	};

	public abstract void setFeed(Object inFeed, String inTitle, String inImageName);

	public void setMediaConfig(JsonObject inJsonConfig)
	{
		mMediaConfig = inJsonConfig;
	}

	protected AdapterView.OnItemClickListener mOnFeedGridViewItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> inAdapter, View inView, int inPosition, long inId)
		{
			dispatchItemClick(inPosition);
		}
	};

	protected AdapterView.OnItemClickListener mOnFeedListViewItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> inAdapter, View inView, int inPosition, long inId)
		{
			dispatchItemClick(inPosition);
		}
	};

	/**
	 * Expects the clicked view's tag to hold its Integer position; a view with no tag or a
	 * non-Integer tag fails on the cast.
	 */
	protected View.OnClickListener mOnFeedItemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			final int position = (Integer) v.getTag();
			dispatchItemClick(position);
		}
	};

	private void dispatchItemClick(final int position)
	{
		onFeedItemClick(position);
	}

	protected abstract void onFeedItemClick(int inPos);

	protected abstract void onFeedHeaderClick();

	/**
	 * Pulling the layout asks the feed for a forced refresh; the spinner is cleared later in
	 * refreshLayout when the feed notifies its observers.
	 */
	protected void setSwipeRefreshLayout(final int inLayoutResId, View inView, final WDTMediaFeed inFeed)
	{
		mSwipeRefreshLayout = (SwipeRefreshLayout) inView.findViewById(inLayoutResId);
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				public void onRefresh()
				{
					inFeed.refresh(true);
				}
			});
		}
	}

	/**
	 * Registered on the feed by setBase; the notification data is cast to a List and handed to
	 * refreshLayout.
	 */
	protected Observer mObserver = new Observer()
	{
		@Override
		public void update(final Observable inObservable, final Object inData)
		{
			refreshLayout((List<?>) inData);
		}
	};

	private void refreshLayout(final List<?> inData)
	{
		// Skips redrawing when WHTFragmentHelper does not consider this fragment active, which
		// also leaves the spinner running.
		if (WHTFragmentHelper.isActive(WHTMediaSubFragment.this))
		{
			switch (mUseLayout)
			{
				case ADAPTER:
					refreshAdapterLayout(inData);
					break;

				case CUSTOM_HORIZONTALSCROLL:
					refreshCustomHorizontalScrollLayout(inData);
					break;

				case CUSTOM_BLOCK:
					refreshCustomBlockLayout(inData);
					break;
			}

			if (mSwipeRefreshLayout != null)
			{
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * These three defaults throw, so each subclass must override the one that matches the layout
	 * it uses.
	 */
	protected void refreshAdapterLayout(final List<?> inData)
	{
		throw new RuntimeException("refreshAdapterLayout(final List<Object> inData) not defined");
	}

	protected void refreshCustomBlockLayout(final List<?> inData)
	{
		throw new RuntimeException("refreshCustomBlockLayout(final List<Object> inData) not defined");
	}

	protected void refreshCustomHorizontalScrollLayout(final List<?> inData)
	{
		throw new RuntimeException("refreshCustomHorizontalScrollLayout(final List<Object> inData) not defined");
	}

	@Override
	public void onActivityCreated(Bundle inSavedState)
	{
		super.onActivityCreated(inSavedState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (titleView != null)
		{
			titleView.setText(mTitle);
		}
		// A resource id of 0 is not applied, so the image view keeps whatever it already shows.
		if (headerImageView != null && mHeaderImageResource != 0)
		{
			headerImageView.setImageResource(mHeaderImageResource);
		}
	}

	public void setParentFragment(final WHTBaseFragment inFragment)
	{
		mParentMediaFragment = inFragment;
	}

	// -- Media details view methods

	public void setAsDetailsView()
	{
		mIsDetailsView = true;
	}

	public boolean isDetailsView()
	{
		return mIsDetailsView;
	}

	/**
	 * Returns the onClickListener required for this sub fragment's right button on the media details screen
	 */
	public abstract View.OnClickListener getOnDetailsViewHeaderRightButtonClickListener();

	// -- Media sub fragment layout methods

	public void setLayout(SUB_FRAGMENT_LAYOUT inLayout)
	{
		mUseLayout = inLayout;
	}

	public SUB_FRAGMENT_LAYOUT getLayoutToUse()
	{
		return mUseLayout;
	}

	// -- Headers methods

	public void setNoHeaders()
	{
		mNoHeaders = true;
	}

	public void showHeaderBar()
	{
		mNoHeaders = false;
	}

	// -- Base view methods

	protected final void initBaseViews(View inView)
	{
		// Both views are cached for onResume, which skips whichever one the layout lacks.
		titleView = (TextView) inView.findViewById(R.id.sectionTitleTextView);
		headerImageView = (ImageView) inView.findViewById(R.id.sectionImageView);

		final View v = inView.findViewById(R.id.sectionHeaderView);
		if (v != null)
		{
			if (mNoHeaders)
			{
				v.setVisibility(View.GONE);
			}
			else
			{
				v.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						onFeedHeaderClick();
					}
				});
			}
		}
	}

	/**
	 * A null title becomes an empty string so onResume never sets null text, and the image name is
	 * resolved once to a drawable id here.
	 */
	protected final void setBase(String inTitle, String inImage, WDTMediaFeed inFeed)
	{
		mTitle = (inTitle == null) ? "" : inTitle;
		mHeaderImageResource = WDTResourceUtils.getDrawableId(inImage);

		if (inFeed != null)
		{
			// A null feed gets no observer, so this section will not redraw on feed updates.
			inFeed.addObserver(mObserver);
		}
	}
}
