/*
 * Displays one product's title, description and buy button. The product id comes from the
 * "productId" argument in onCreate or from updateProductInfo. refreshUI does nothing until
 * onCreateView has inflated the root view, so an id set earlier is only stored and is drawn once
 * the view exists. Each refresh re-reads product data through a new WHTStoreProductInfo, and the
 * buy button is given the owner's listener along with a "storePurchase:id" tag.
 */
package com.valteno.android.whitelabel.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valteno.android.whitelabel.R;

public class WHTStoreProductPage extends Fragment {
	private WHTStoreProductInfo productInfo;
	private String productId;

	private TextView titleView;
	private TextView descriptionView;

	private Button buyButton;
	
	/**
	 * Set by the owning fragment and attached only to an unpurchased product's buy button.
	 */
	private View.OnClickListener buttonClickListener;

	private View rootView;
	
	public void setButtonOnClickListener(View.OnClickListener inOnClickListener)
	{
		buttonClickListener = inOnClickListener;
	}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Bundle arguments  = getArguments();
		
		// Reads the id that WHTStoreFragment.createProductPage put in the arguments.
		String productId = arguments.getString("productId");
		if (productId != null)
			setProductId(productId);
	}
	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		rootView = inflater.inflate(R.layout.store_page_item, container, false);
		refreshUI();
		
		return rootView; 
	}
	
	public void updateProductInfo(String inProductId)
	{
		setProductId(inProductId);
		refreshUI();
	}
	
	private void setProductId(String inProductId)
	{
		productId = inProductId;
	}
	
	public void refreshUI()
	{
		// Skipped before inflation or without an id, which makes early calls to updateProductInfo
		// harmless.
		if (rootView != null && productId != null)
		{
			productInfo = new WHTStoreProductInfo(productId);
			
			titleView = (TextView)rootView.findViewById(R.id.productTitle);
			descriptionView = (TextView)rootView.findViewById(R.id.productDescription);
			
			titleView.setText(productInfo.getTitle());
			descriptionView.setText(productInfo.getDescription());

			updateBuyButton();			
		}
	}

	private void updateBuyButton()
	{
		buyButton = (Button)rootView.findViewById(R.id.productBuyButton);
		
		// A purchased product shows "Purchased" and stops being clickable. Otherwise the button
		// shows the price and gets the tag and listener that start a purchase.
		String lButtonText = productInfo.isPurchased() ? "Purchased" : productInfo.getPrice();
		buyButton.setText(lButtonText);
		
		if (productInfo.isPurchased())
		{
			buyButton.setClickable(false);
		}
		else
		{
			// The tag format is what WHTStoreFragment's product listener splits on ":".
			buyButton.setTag(WHTStoreProductInfo.kButtonOnClickEventIdentifierForStorePurchase + ":" + productId);
			buyButton.setOnClickListener(buttonClickListener);
		}
	}

}
