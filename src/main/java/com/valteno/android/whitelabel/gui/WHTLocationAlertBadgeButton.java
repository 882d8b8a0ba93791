/*
 * Concrete alert badge that maps the alert level and lightning state to coloured badge images,
 * shows a grey badge for media alerts and sends clicks to the image. Its own initViews runs after
 * the base constructor has built the views, setting a default yellow image and a touch listener
 * that highlights the whole button's background while it is pressed.
 */
package com.valteno.android.whitelabel.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valteno.android.location.feeds.datamodel.locationalert.WDTAlert;
import com.valteno.android.whitelabel.R;

public final class WHTLocationAlertBadgeButton extends WHTAlertBadgeButton {

	public WHTLocationAlertBadgeButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
	}
	

	public WHTLocationAlertBadgeButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}
	

	public WHTLocationAlertBadgeButton(Context context)
	{
		super(context);
		initViews();
	}
	
	private void initViews()
	{
		mImageView.setImageResource(R.drawable.alert_badge_yellow);
        // Highlights on press and clears on release or cancel; cancel is handled too, so the
        // highlight does not stay on when a parent takes over the gesture.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View inImageButtonView, final MotionEvent inEvent) {
                switch (inEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        WHTLocationAlertBadgeButton.this.setBackgroundResource(R.color.sidebarRowBackgroundHighlightColor);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        WHTLocationAlertBadgeButton.this.setBackgroundResource(android.R.color.transparent);
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Returns false so the touch still reaches the image's click listener.
                return false;
            }
        });
	}
	
	@Override
	protected void drawBadgeForMediaAlert()
	{
		mImageView.setImageResource(R.drawable.alert_badge_grey);
	}
	
	@Override
	protected void drawBadgeForAlert(WDTAlert.EnumAlertLevel inAlertLevel, boolean inLightningAlert)
	{
		// The grey lightning badge is used only when the level matches none of the cases below.
		int drawableResource = R.drawable.ltg_alert_badge_grey;
		switch (inAlertLevel)
		{
		case CLEAR:
			// Each level has a plain and a lightning image: grey, yellow, orange and red for
			// CLEAR, ADVISORY, WATCH and WARNING.
			drawableResource = inLightningAlert ? R.drawable.ltg_alert_badge_grey : R.drawable.alert_badge_grey;
			break;
		case ADVISORY:
			drawableResource = inLightningAlert ? R.drawable.ltg_alert_badge_yellow : R.drawable.alert_badge_yellow;
			break;
		case WATCH:
			drawableResource = inLightningAlert ? R.drawable.ltg_alert_badge_orange : R.drawable.alert_badge_orange;
			break;
		case WARNING:
			drawableResource = inLightningAlert ? R.drawable.ltg_alert_badge_red : R.drawable.alert_badge_red;
			break;
		default:
			break;
		}
		
		mImageView.setImageResource(drawableResource);
	}
	
	@Override
	public void setOnClickListener(OnClickListener inOnClickListener)
	{
		// The listener goes to the full-size image rather than to the layout, so it works
		// alongside the image's touch highlight.
		mImageView.setOnClickListener(inOnClickListener);
	}
}
