/*
 * Shows the store as a swipeable pager with one product page per configured product whose id
 * contains "essentialspack", plus a row of indicator dots and a Restore button in the header bar.
 * onActivityCreated loads and filters the ids and attaches the adapter, then setupPager chooses
 * the starting page and builds the dots. The pager and the dots stay in step through
 * onPageSelected and selectPage, both of which go through selectIndicator. Buttons on product
 * pages carry "kind:productId" tags that productButtonListener turns into a page jump, a Play
 * Store link or a purchase with a progress dialog. While the fragment is started, store events on
 * the main thread dismiss that dialog and refresh every page already created.
 */
package com.valteno.android.whitelabel.store;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.valteno.android.core.events.WDTEventBusHelper;
import com.valteno.android.core.managers.WDTConfigManager;
import com.valteno.android.store.WDTStoreManager;
import com.valteno.android.store.WDTStoreResult;
import com.valteno.android.store.events.WDTEventStoreError;
import com.valteno.android.store.events.WDTEventStorePurchaseCompleted;
import com.valteno.android.store.events.WDTEventStoreQueryPurchasesCompleted;
import com.valteno.android.store.events.WDTEventStoreSetupCompleted;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.utils.WDTResourceUtils;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.fragments.base.WHTBaseFragment;
import com.valteno.android.whitelabel.gui.WHTHeaderBar;
import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WHTStoreFragment extends WHTBaseFragment implements ViewPager.OnPageChangeListener
{

	public static final String	TAG	= "Store";
	/**
	 * Sentinel meaning that no page is chosen yet. setupPager replaces it with 0 when there are
	 * products, and selectPage ignores it.
	 */
	private static int noIndex = -1;
	/**
	 * Request code passed to launchPurchaseFlow for purchases started from a product page.
	 */
	public static final int ID_STORE_TRANSACTION = 10002;

	public WHTStoreFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		View lView = inInflater.inflate(R.layout.fragment_store, inContainer, false);
		return lView;
	}

	@Override
	public void onActivityCreated(Bundle inSavedState) {
		super.onActivityCreated(inSavedState);
		
		View lView = getView();
		
		initViews(lView);

		setupRestoreButton(lView);
				
		// Resetting to noIndex lets setupPager tell whether a starting page was picked.
		currentPosition = noIndex;
		
		productIds = WDTConfigManager.getInstance().getStoreProducts();

		// The list is filtered in place before the adapter exists, because getCount and getItem
		// index it directly.
		filterProducts();
		
		pager = (ViewPager) lView.findViewById(R.id.pager);
		
		pagerAdapter = new StorePagerAdapter(this, getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		
		// This runs after the adapter is attached, because createPagerBar calls
		// notifyDataSetChanged on it.
		setupPager();		
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Store events are only received between onStart and onStop, so UI updates never run while
		// the fragment is stopped.
		WDTEventBusHelper.register(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		WDTEventBusHelper.unregister(this);
	}
	
	private void initViews(View inView)
	{
	}
	
	private void setupRestoreButton(View inView)
	{
		// The button is built in code rather than in the layout. A click asks the shared store to
		// restore purchases, and this fragment shows nothing until a store event arrives.
		Button lNewButton = new Button(getActivity());
		lNewButton.setText("Restore");
		
		LinearLayout.LayoutParams lButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lButtonParams.rightMargin = 5;
		
		lNewButton.setLayoutParams(lButtonParams);
		
		addHeaderButton(lNewButton);
		
		lNewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				WHTFeatureManager.getInstance().getStore().restorePurchases();
			}
				
		});
	}
	
	private void addHeaderButton(Button inButton)
	{
        // The host activity must implement WHTHeaderBarInterface, otherwise this cast throws. It
        // is null when the fragment is detached.
        WHTHeaderBar.WHTHeaderBarInterface lHeaderInterface = (WHTHeaderBar.WHTHeaderBarInterface) getActivity();
        if (lHeaderInterface != null)
        {
	        WHTHeaderBar lHeaderbar = lHeaderInterface.getHeaderBar();
	        if (lHeaderbar != null)
	        {
		        lHeaderbar.reset();
	            lHeaderbar.setTitle("Store");
				lHeaderbar.addRightItem(inButton);
		    }
		}	
	}
	
	/**
	  * @see com.valteno.android.whitelabel.fragments.base.WHTBaseFragment#getMediaConfigTag()
	  */
	@Override
	public String getMediaConfigTag()
	{
		return TAG;
	}
	


	/**
	 * Shown when a purchase starts. updateStore, onStoreError and onRestorePurchase dismiss it.
	 */
	private ProgressDialog progressDialog;


	/**
	 * Index of the highlighted dot, which is also the page selectPage last chose.
	 */
	private int currentPosition = 0;

	/**
	 * Tags look like "storePurchase:x.essentialspack", which splits into ["storePurchase",
	 * "x.essentialspack"]. Only the first two parts are used, and a "custom" kind matches no
	 * branch, so it does nothing.
	 */
	private View.OnClickListener productButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			FragmentActivity activity = getActivity();
			WDTStoreManager store = WHTFeatureManager.getInstance().getStore();

			// Split our event identifier
			String[] sl = ((String)v.getTag()).split(":");
			
			if (sl[0].equals(WHTStoreProductInfo.kButtonOnClickEventIdentifierForPage))
			{
				int lPosition = indexOfProduct(sl[1]);
				selectPage(lPosition);
			}
			else if (sl[0].equals(WHTStoreProductInfo.kButtonOnClickEventIdentifierForStore)) {
				WDTIntentUtils.openProductPageInGooglePlay(activity, sl[1]);
				
			} else if (sl[0].equals(WHTStoreProductInfo.kButtonOnClickEventIdentifierForStorePurchase)) {
				String loading = WDTResourceUtils.getStringById(R.string.storeLoading);
				// The dialog is indeterminate with an empty title and stays up until a store event
				// dismisses it.
				progressDialog = ProgressDialog.show(activity, "", loading, true);

				store.launchPurchaseFlow(activity, sl[1], ID_STORE_TRANSACTION);
			}
		}
	};
	/**
	 * Holds the owning fragment weakly so that the adapter does not keep it alive. Once the
	 * reference is cleared it reports 0 pages and returns null items.
	 */
	private static class StorePagerAdapter extends FragmentPagerAdapter
	{
		private WeakReference<WHTStoreFragment>	fragmentRef;
		public StorePagerAdapter(WHTStoreFragment inFragment, FragmentManager inFragmentManager)
		{
			super(inFragmentManager);
			fragmentRef = new WeakReference<WHTStoreFragment>(inFragment);
		}

		@Override
		public int getCount()
		{
			int lCount = 0;
			
			WHTStoreFragment lFragment = fragmentRef.get();
			if (lFragment != null)
			{
				lCount = lFragment.productIds != null ? lFragment.productIds.size() : 0;
			}

			return lCount;
		}

		@Override
		public Fragment getItem(int inPosition)
		{
			Fragment lItem = null;
			
			WHTStoreFragment lFragment = fragmentRef.get();
			if (lFragment != null)
			{
				String productId = lFragment.productIds.get(inPosition);
				
				// Pages are cached in pageFragments so that updateStore can refresh them later.
				// Each one is created on the first request for its position.
				if (lFragment.pageFragments[inPosition] == null)
					lFragment.pageFragments[inPosition] = lFragment.createProductPage(productId);
				lItem = lFragment.pageFragments[inPosition];
			}
				
			return lItem;
		}
		
	}

	private StorePagerAdapter pagerAdapter;
	private LinearLayout pagerBar;
	private ImageView[] pagerIndicators;
	private ViewPager pager;
	private List<String> productIds;
	/**
	 * Parallel to productIds and allocated in setupPager. A null entry is a page that has not been
	 * created yet.
	 */
	private Fragment[] pageFragments;
	
	/**
	 * Linear search for the first match. A missing id or an empty list gives 0, never noIndex: for
	 * ids [a, b], "b" gives 1 and "z" gives 0.
	 */
	private int indexOfProduct(String inProductIdentifier)
	{
		int retval = 0;
		for (int i = 0; i < productIds.size(); i++) {
			if (productIds.get(i).equals(inProductIdentifier)) {
				retval = i;
				break;
			}
		}
		
		return retval;
	}
		

	
	
	private void createPagerBar()
	{	
		// Create the nav bar
		pagerIndicators = new ImageView[productIds.size()];
		
		pagerBar = (LinearLayout) getView().findViewById(R.id.pagerBar);
		// Clearing the bar first keeps repeated calls from stacking duplicate dots.
		pagerBar.removeAllViews();
		
		for (int i = 0; i < productIds.size(); i++)
		{
			pagerIndicators[i] = new ImageView(getActivity());
			
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			pagerIndicators[i].setLayoutParams(lParams);
			pagerIndicators[i].setPadding(10,8,10,8);
			
			
			if (i == currentPosition)
				pagerIndicators[i].setImageResource(R.drawable.store_pager_radiobutton_selected);
			else
				pagerIndicators[i].setImageResource(R.drawable.store_pager_radiobutton_xml);
			pagerIndicators[i].setClickable(true);
			// The tag stores the dot's page index, which indicatorClickListener reads back.
			pagerIndicators[i].setTag(Integer.valueOf(i));
			pagerIndicators[i].setOnClickListener(indicatorClickListener);
			pagerBar.addView(pagerIndicators[i]);
		}
		
		// The page count may have changed, so the pager is told to re-query the adapter.
		pagerAdapter.notifyDataSetChanged();
		
	}

	private void selectIndicator(int inPosition)
	{
		// Both currentPosition and inPosition must be valid indexes into pagerIndicators. Only
		// those two dots have their drawables swapped.
		pagerIndicators[currentPosition].setImageResource(R.drawable.store_pager_radiobutton_xml);
		currentPosition = inPosition;
		pagerIndicators[currentPosition].setImageResource(R.drawable.store_pager_radiobutton_selected);
	}
	
	/**
	 * Select the page in the store fragment.
	 * 
	 * This will automatically scroll to the selected page and update the highlighted indicator
	 */
	private void selectPage(int inPageIndex)
	{
		if (inPageIndex != noIndex)
		{
			selectIndicator(inPageIndex);
			// If the item changes, the pager calls onPageSelected, which repeats selectIndicator
			// with the same index and so changes nothing.
			pager.setCurrentItem(inPageIndex);
		}
	}
	
	View.OnClickListener indicatorClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			ImageView lImageView = (ImageView) view;
			// Auto-unboxed from the Integer set in createPagerBar.
			Integer lPageIndex =(Integer) lImageView.getTag(); 
		
			selectPage(lPageIndex);
		}		
	};
	
	@Override public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
		// Don't need to do anything
	}

	@Override public void onPageScrollStateChanged(int i) {
		// Don't need to do anything
	}

	@Override
	public void onPageSelected(int i) {
		// Keeps the dots in step when the user swipes instead of tapping a dot.
		selectIndicator(i);
	}	
	
	private Fragment createProductPage(String inProductIdentifier)
	{
		Bundle lArguments = new Bundle();
		lArguments.putString("productId", inProductIdentifier);
		
		WHTStoreProductPage lStorePage = new WHTStoreProductPage();
		lStorePage.setArguments(lArguments);
		lStorePage.setButtonOnClickListener(productButtonListener);
		
		// Before the page's view exists this only records the id, since refreshUI needs a root
		// view. The page draws itself in onCreateView.
		lStorePage.updateProductInfo(inProductIdentifier);

		return lStorePage;
	}
	
	/**
	  * Removes every product identifier that is not an essentials pack.
	  */
	private void filterProducts() {
		// Walking backwards means each removal only shifts elements already checked. For example,
		// [a.essentialspack, b, c.essentialspack] loses index 1 and keeps the other two, and
		// "essentialspack" may match anywhere in an id.
		for (int i = productIds.size() - 1; i >= 0; i--) {
			if (!productIds.get(i).contains("essentialspack")) {
				productIds.remove(i);
			}
		}
		
	}

	private void setupPager()
	{
		Bundle extras = getArguments();
		if (extras != null) {
			String initialSku = extras.getString("initialSku");
			if (initialSku != null) {
				// An unknown SKU maps to page 0 because indexOfProduct returns 0 on no match.
				currentPosition = indexOfProduct(initialSku);
			}
		}
		
		if (currentPosition == noIndex) {
			// With no products, currentPosition stays at noIndex, so selectPage below does
			// nothing.
			if (productIds.size() > 0) {
				currentPosition = 0;
			}
		}
		
		// This must run before createPagerBar, whose notifyDataSetChanged can make the adapter
		// index pageFragments.
		pageFragments = new Fragment[productIds.size()];

		createPagerBar();
		selectPage(currentPosition);
		
		updateStore();
	}


	/**
	 * ThreadMode.MAIN delivers store events on the UI thread, so pages and dialogs can be touched
	 * directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WDTEventStorePurchaseCompleted inEvent) {
		updateStore();		
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WDTEventStoreQueryPurchasesCompleted inEvent) {
		updateStore();		
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WDTEventStoreSetupCompleted inEvent) {
		updateStore();		
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(WDTEventStoreError inEvent) {
		// The toast text comes from store.getLastError(), not from the result carried by the
		// event.
		onStoreError(inEvent.result());
	}
	
	public void updateStore() {
		
		// Every completion path closes the purchase dialog before pages are redrawn.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Refresh every page that has already been created
		for (int i = 0; i < productIds.size(); i++) {
			Fragment lPage = pageFragments[i];
			if (lPage != null)
			{
				WHTStoreProductPage storePage = (WHTStoreProductPage)lPage;
				
				// Each refresh builds a new WHTStoreProductInfo, so the purchase state is read
				// from the store again.
				storePage.updateProductInfo(productIds.get(i));

			}
		}			
	}

	public void onStoreError(WDTStoreResult inResult) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		// Show the store's last error message, if any
		WDTStoreManager store = WHTFeatureManager.getInstance().getStore();
		if(store != null)
		{
			WDTStoreResult lastError = store.getLastError();
			if(lastError != null)
			{
				String message = lastError.getMessage();
				if(message != null)
				{
					WDTInterfaceUtils.displayToast(message);
				}		
			}
		}

	}


	public void onRestorePurchase(JsonObject inJson, IOException inResult)
	{
		// Only the progress dialog is closed. Pages are not refreshed here.
		if (progressDialog != null)
			progressDialog.dismiss();
	}	
}
