/*
 * Stand-in for the Facebook SDK's GraphRequest (a sign-in service that can't be had here): a real GET of
 * https://graph.facebook.com/<path> with the parameters and the access token, sent through the server
 * setting on a background thread; the reply's JSON object reaches the callback on the main thread.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valteno.android.networking.WDTServerSetting;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {
	public interface Callback {
		void onCompleted(GraphResponse inResponse);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject inObject, GraphResponse inResponse);
	}

	private final AccessToken mAccessToken;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final Callback mCallback;

	/**
	 * The HTTP method argument is ignored and every request goes out as a GET, whereas the
	 * Facebook SDK sends the method it is given.
	 */
	public GraphRequest(AccessToken inAccessToken, String inGraphPath, Bundle inParameters, HttpMethod inHttpMethod, Callback inCallback) {
		mAccessToken = inAccessToken;
		mGraphPath = inGraphPath;
		mParameters = (inParameters != null) ? inParameters : new Bundle();
		mCallback = inCallback;
	}

	public static GraphRequest newMeRequest(AccessToken inAccessToken, final GraphJSONObjectCallback inCallback) {
		return new GraphRequest(inAccessToken, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse inResponse) {
				inCallback.onCompleted(inResponse.getJSONObject(), inResponse);
			}
		});
	}

	public void executeAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GraphResponse response = new GraphResponse(fetch());
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mCallback != null) {
							mCallback.onCompleted(response);
						}
					}
				});
			}
		}).start();
	}

	private JSONObject fetch() {
		Uri.Builder builder = Uri.parse("https://graph.facebook.com/" + mGraphPath).buildUpon();
		for (String key : mParameters.keySet()) {
			builder.appendQueryParameter(key, String.valueOf(mParameters.get(key)));
		}
		if (mAccessToken != null) {
			builder.appendQueryParameter("access_token", mAccessToken.getToken());
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(WDTServerSetting.rewrite(builder.build().toString())).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// A non-2xx status or any exception gives only a null JSON object with no error
			// detail, while the SDK's GraphResponse also carries a FacebookRequestError.
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			Log.w("GraphRequest", "request failed: " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
