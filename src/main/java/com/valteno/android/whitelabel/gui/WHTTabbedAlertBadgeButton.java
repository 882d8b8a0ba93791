/*
 * Tab-bar version of the alert badge button that reuses the inherited image and count text views.
 * It pins the badge image to the top-right corner and adds a fixed white "ALERTS" label at the
 * top-left. The button is kept visible whatever the alert count, and the badge drawable is picked
 * from the alert level and the lightning flag. Every constructor calls initViews after super, so
 * the label exists once construction finishes.
 */
package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.utils.WDTDeviceUtils;
import com.valteno.android.whitelabel.R;

/**
 * Subclass of WHTAlertBadgeButton for use in the main tab views
 *
 */
public final class WHTTabbedAlertBadgeButton extends WHTAlertBadgeButton{
	
	private TextView alertsLabel;
	
	/**
	 * Colours both the added label and the inherited count text together, so the two stay matched.
	 */
	public void setBadgeTextColor (int inColor){
		alertsLabel.setTextColor(inColor);
		mTextView.setTextColor(inColor);
	}
	
	public WHTTabbedAlertBadgeButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initViews();
	}

	public WHTTabbedAlertBadgeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews();
	}

	public WHTTabbedAlertBadgeButton(Context context) {
		super(context);
		
		initViews();
	}
	
	private void initViews(){
		// Restructure the image layout so that the image is on the top right corner
		mImageView.setImageResource(R.drawable.alert_badge_grey);
		
		// Adjust the image view size
		RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) mImageView.getLayoutParams();
		// The existing layout params object is changed in place, so any rules already on it stay
		// and these two are added.
		imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		imageLayoutParams.height = LayoutParams.WRAP_CONTENT;
		imageLayoutParams.width = LayoutParams.WRAP_CONTENT;
		// A negative right margin of 10 dp lets the badge stick out past the button's right edge.
		imageLayoutParams.setMargins(0, 0, (int) WDTDeviceUtils.devicePixelsToPixels(-10), 0); // negative margin on the right side
		mImageView.setLayoutParams(imageLayoutParams);
		
		// Remove image backgrounds
		mImageView.setBackgroundResource(0);
		mImageView.setBackgroundColor(0);
		
		// Update the layout parameters of the text view
		RelativeLayout.LayoutParams alertNumRLParams = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
		// Only the margins change: 4 dp from the top and 5 dp from the right. Any alignment rules
		// from the superclass stay in force.
		alertNumRLParams.setMargins(0, (int) WDTDeviceUtils.devicePixelsToPixels(4), (int) WDTDeviceUtils.devicePixelsToPixels(5), 0);
		mTextView.setLayoutParams(alertNumRLParams);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setTextSize(11);
		mTextView.setTypeface(Typeface.DEFAULT_BOLD);
		mTextView.setGravity(Gravity.RIGHT);

		// The Alerts label
		
		RelativeLayout.LayoutParams alertsLabelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		alertsLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		alertsLabelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		alertsLabelParams.setMargins((int) WDTDeviceUtils.devicePixelsToPixels(12), (int) WDTDeviceUtils.devicePixelsToPixels(9), 0, 0);
		
		alertsLabel = new TextView(this.getContext());
		alertsLabel.setLayoutParams(alertsLabelParams);
		alertsLabel.setTextColor(Color.WHITE);
		alertsLabel.setTextSize(11);
		alertsLabel.setTypeface(Typeface.DEFAULT_BOLD);
		alertsLabel.setGravity(Gravity.RIGHT);
		alertsLabel.setText("ALERTS");
		
		// Added after the inherited children, so the label is drawn on top of them where they
		// overlap.
		this.addView(alertsLabel);
		
	}

	@Override
	protected void drawBadgeForMediaAlert() {
		// Media alerts always show the plain grey badge, with no lightning variant.
		mImageView.setImageResource(R.drawable.alert_badge_grey);
	}

	@Override
	protected void setVisibilityForAlerts(int inNumAlerts, boolean inLightningAlert) {
		// Always be visible
		this.setVisibility(View.VISIBLE);
	}

	@Override
	protected void drawBadgeForAlert(WDTAlert.EnumAlertLevel inAlertLevel,
			boolean inLightningAlert) {
		
		// Stays the grey lightning badge if the level matches none of the four cases below.
		int index = R.drawable.ltg_alert_badge_grey;
		
		// Each level picks a lightning or a plain drawable of its colour. For example, WATCH
		// without lightning gives the orange plain badge.
		switch(inAlertLevel){
		case CLEAR:
			if (inLightningAlert == true){
				index = R.drawable.ltg_alert_badge_grey;
			} else{
				index = R.drawable.alert_badge_grey;
			}
				
			break;
		case ADVISORY:
			if (inLightningAlert == true){
				index = R.drawable.ltg_alert_badge_yellow;
			} else{
				index = R.drawable.alert_badge_yellow;
			}
			break;
		case WATCH:
			if (inLightningAlert == true){
				index = R.drawable.ltg_alert_badge_orange;
			} else{
				index = R.drawable.alert_badge_orange;
			}
			
			break;
		case WARNING:
			if (inLightningAlert == true){
				index = R.drawable.ltg_alert_badge_red;
			} else{
				index = R.drawable.alert_badge_red;
			}
			break;
		}
		
		mImageView.setImageResource(index);
		
	}

}
