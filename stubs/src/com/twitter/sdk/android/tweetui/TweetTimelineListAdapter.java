/*
 * Stand-in for the Twitter Kit's TweetTimelineListAdapter (a sign-in service that can't be had here): a
 * list adapter whose load makes a real GET of the timeline's API URL through the server setting, on a
 * background thread, and shows each tweet of the JSON array as "@user: text".
 */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.valteno.android.networking.WDTServerSetting;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class TweetTimelineListAdapter extends BaseAdapter {
	private final Context mContext;
	private final Timeline mTimeline;
	private List<JSONObject> mTweets = new ArrayList<>();

	private TweetTimelineListAdapter(Context inContext, Timeline inTimeline) {
		mContext = inContext;
		mTimeline = inTimeline;
		refresh(null);
	}

	/**
	 * The callback receives the raw list of JSON tweets, where the Twitter Kit's refresh hands
	 * over a TimelineResult of Tweet objects.
	 */
	public void refresh(final Callback<List<JSONObject>> inCallback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<JSONObject> tweets = fetch();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (tweets != null) {
							mTweets = tweets;
							notifyDataSetChanged();
						}
						if (inCallback != null) {
							if (tweets != null) {
								inCallback.success(new Result<>(tweets));
							} else {
								inCallback.failure(new TwitterException("Timeline request failed"));
							}
						}
					}
				});
			}
		}).start();
	}

	private List<JSONObject> fetch() {
		HttpURLConnection connection = null;
		try {
			// Unlike the Twitter Kit, which signs its API calls, this request sends no
			// authorization header and reads the whole response as one JSON array, so no further
			// pages load as the list scrolls.
			connection = (HttpURLConnection) new URL(WDTServerSetting.rewrite(mTimeline.mUrl)).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
			JSONArray array = new JSONArray(out.toString("UTF-8"));
			List<JSONObject> tweets = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				tweets.add(array.getJSONObject(i));
			}
			return tweets;
		} catch (Exception e) {
			Log.w("TweetTimeline", "request failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public int getCount() {
		return mTweets.size();
	}

	@Override
	public JSONObject getItem(int inPosition) {
		return mTweets.get(inPosition);
	}

	@Override
	public long getItemId(int inPosition) {
		return mTweets.get(inPosition).optLong("id", inPosition);
	}

	@Override
	public View getView(int inPosition, View inConvertView, ViewGroup inParent) {
		TextView view = (inConvertView instanceof TextView) ? (TextView) inConvertView : new TextView(mContext);
		JSONObject tweet = getItem(inPosition);
		JSONObject user = tweet.optJSONObject("user");
		view.setText("@" + (user != null ? user.optString("screen_name") : "") + ": " + tweet.optString("text"));
		return view;
	}

	public static class Builder {
		private final Context mContext;
		private Timeline mTimeline;

		public Builder(Context inContext) {
			mContext = inContext;
		}

		public Builder setTimeline(Timeline inTimeline) {
			mTimeline = inTimeline;
			return this;
		}

		public TweetTimelineListAdapter build() {
			return new TweetTimelineListAdapter(mContext, mTimeline);
		}
	}
}
