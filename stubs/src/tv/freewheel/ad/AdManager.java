/*
 * Stand-in for FreeWheel's AdManager (an ad service that can't be had here): a request completes at once
 * on the main thread, and each non-temporal slot is a plain placeholder view with the word "Ad".
 */
package tv.freewheel.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.freewheel.ad.interfaces.IAdContext;
import tv.freewheel.ad.interfaces.IAdManager;
import tv.freewheel.ad.interfaces.IConstants;
import tv.freewheel.ad.interfaces.IEvent;
import tv.freewheel.ad.interfaces.IEventListener;
import tv.freewheel.ad.interfaces.ISlot;

public class AdManager implements IAdManager {
	private static final String TAG = "FreeWheel";
	private static final String EVENT_REQUEST_COMPLETE = "requestComplete";
	private static AdManager sInstance;

	private final Context mContext;
	private String mServerUrl;
	private int mNetworkId;

	private AdManager(Context inContext) {
		mContext = inContext.getApplicationContext();
	}

	public static synchronized IAdManager getInstance(Context inContext) {
		if (sInstance == null) {
			sInstance = new AdManager(inContext);
		}
		return sInstance;
	}

	@Override
	public void setServer(String inServerUrl) {
		mServerUrl = inServerUrl;
	}

	@Override
	public void setNetwork(int inNetworkId) {
		mNetworkId = inNetworkId;
	}

	@Override
	public IAdContext newContext() {
		return new AdContext();
	}

	@Override
	public void setLocation(Location inLocation) {
		Log.i(TAG, "location " + inLocation.getLatitude() + "," + inLocation.getLongitude());
	}

	private class AdContext implements IAdContext, IConstants {
		private final Map<String, ISlot> mSlots = new HashMap<>();
		private final Map<String, List<IEventListener>> mListeners = new HashMap<>();
		private Context mSlotContext = mContext;

		@Override
		public IConstants getConstants() {
			return this;
		}

		@Override
		public String EVENT_REQUEST_COMPLETE() {
			return EVENT_REQUEST_COMPLETE;
		}

		/**
		 * Profiles are ignored in this stub, whereas the FreeWheel SDK uses them to build the ad
		 * request.
		 */
		@Override
		public void setProfile(String inNetworkProfile, String inGlobalProfile, String inFallbackNetworkProfile, String inFallbackGlobalProfile) {
		}

		/**
		 * The site section is ignored in this stub, whereas the FreeWheel SDK sends it with the ad
		 * request.
		 */
		@Override
		public void setSiteSection(String inId, int inRandom, int inNetworkId, int inIdType, int inFallbackId) {
		}

		@Override
		public void addSiteSectionNonTemporalSlot(final String inCustomId, String inAdUnit, final int inWidth, final int inHeight, String inSlotProfile, boolean inAcceptCompanion, String inAcceptContentType, String inAcceptPrimaryContentType) {
			mSlots.put(inCustomId, new ISlot() {
				private View mBase;

				@Override
				public View getBase() {
					if (mBase == null) {
						TextView view = new TextView(mSlotContext);
						view.setText("Ad");
						view.setGravity(Gravity.CENTER);
						view.setTextColor(Color.BLACK);
						view.setBackgroundColor(Color.LTGRAY);
						float density = mSlotContext.getResources().getDisplayMetrics().density;
						view.setLayoutParams(new ViewGroup.LayoutParams((int) (inWidth * density), (int) (inHeight * density)));
						mBase = view;
					}
					return mBase;
				}

				@Override
				public void play() {
					Log.i(TAG, "slot " + inCustomId + " shown");
				}
			});
		}

		@Override
		public void setActivity(Activity inActivity) {
			mSlotContext = inActivity;
		}

		@Override
		public void addEventListener(String inEventType, IEventListener inListener) {
			if (!mListeners.containsKey(inEventType)) {
				mListeners.put(inEventType, new ArrayList<IEventListener>());
			}
			mListeners.get(inEventType).add(inListener);
		}

		/**
		 * This stub sends nothing and ignores the timeout. The FreeWheel SDK sends the request to
		 * the ad server and bounds the wait by this timeout.
		 */
		@Override
		public void submitRequest(double inTimeoutSeconds) {
			Log.i(TAG, "request to " + mServerUrl + " network " + mNetworkId + " slots " + mSlots.keySet());
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					List<IEventListener> listeners = mListeners.get(EVENT_REQUEST_COMPLETE);
					if (listeners != null) {
						IEvent event = new IEvent() {
						};
						for (IEventListener listener : new ArrayList<>(listeners)) {
							listener.run(event);
						}
					}
				}
			});
		}

		@Override
		public ISlot getSlotByCustomId(String inCustomId) {
			return mSlots.get(inCustomId);
		}

		@Override
		public void dispose() {
			mListeners.clear();
			mSlots.clear();
		}
	}
}
