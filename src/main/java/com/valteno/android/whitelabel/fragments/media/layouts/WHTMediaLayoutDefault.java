/*
 * Supplies fragment containers for a media screen. setMediaProvider picks one of two content
 * LinearLayouts among the inflated children. getFragmentContainerId then appends one child
 * LinearLayout per fragment to that layout and remembers its id. setMediaProvider must run first,
 * because getFragmentContainerId reads mContentLayout.
 */
package com.valteno.android.whitelabel.fragments.media.layouts;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.media.WHTMediaProvider;
import com.valteno.android.whitelabel.fragments.media.WHTMediaSubFragment;

import java.util.HashMap;
import java.util.Map;

public class WHTMediaLayoutDefault extends RelativeLayout implements WHTMediaLayoutInterface
{
	
	private LinearLayout mContentLayout;
	private Map<Fragment, Integer> mFragmentContainers = new HashMap<Fragment, Integer>();
	private int mNextContainerId = 0;
	
	public WHTMediaLayoutDefault(Context context)
	{
		super(context);
	}
	
	public WHTMediaLayoutDefault(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void setActivity(Activity inActivity)
	{
			
	}

	@Override
	public void setMediaProvider(WHTMediaProvider inProvider)
	{
		// A provider with exactly one feed uses the non-scrolling content layout; any other count,
		// including zero, uses the scrolling one.
		int contentLayoutId = ((inProvider.feedsCount() == 1) ? R.id.noScrollViewContentLayout : R.id.contentLayout);
		mContentLayout = (LinearLayout) findViewById(contentLayoutId);
	}

	@Override
	public void setMediaSubFragment(WHTMediaSubFragment inFragment)
	{
		
	}
	
	@Override
	public int getFragmentContainerId(Fragment inFragment, String inAccountType) 
	{
		int containerId;
		Integer crtFragmentContainerId = mFragmentContainers.get(inFragment);
		// A new container is made when the fragment has none yet or its old one is no longer under
		// the content layout. For example, fragments A and B get ids 1 and 2, and if A's container
		// is removed, asking for A again yields 3.
		if (crtFragmentContainerId == null || mContentLayout.findViewById(crtFragmentContainerId) == null)
		{
			mNextContainerId++;
			LinearLayout layout = new LinearLayout(mContentLayout.getContext());
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(params);
			
			layout.setId(mNextContainerId);
			mContentLayout.addView(layout);
			
			mFragmentContainers.put(inFragment, mNextContainerId);
			
			containerId = layout.getId();
		}
		else
		{
			containerId = crtFragmentContainerId;
		}
		
		return containerId;
	}
}
