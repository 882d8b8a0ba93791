/*
 * Fetches valid frame times for a comma-separated list of products and reports them to a weakly
 * held listener. run enqueues an asynchronous OkHttp call. Its callback either parses the JSON
 * body, one array of time strings per product, into a FrameTimes, or passes the failure message
 * on. deliverResult then picks the listener method from the completed flag set during parsing.
 */
package com.valteno.android.googlemapslib;

import com.valteno.android.networking.WDTUrlCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FrameTimesTask implements Runnable
{
	/**
	 * Weak, so a pending request does not keep the listener alive; if it has been collected, the
	 * result is dropped.
	 */
	private WeakReference<FrameTimesListener> listenerRef;
	private String[] productIds;
	private String url;
	private boolean completed;
	private Call call;

	public FrameTimesTask(FrameTimesListener listener, String productIds)
	{
		this.listenerRef = new WeakReference<>(listener);
		// For example, "a,b" yields two ids, each of which must be a key in the response; the URL
		// gets the unsplit string.
		this.productIds = productIds.split(",");
		this.url = String.format("%s/swarmweb/valid_frames?products=%s&format=json", WDTSwarmManager.getInstance().getBaseUrl(), productIds);
	}

	@Override
	public void run()
	{
		// Reset so that a rerun reports failure unless its own parse succeeds.
		this.completed = false;
		sendRequest();
	}

	private void sendRequest()
	{
		OkHttpClient client = WDTSwarmManager.getInstance().getHttpClient();
		Request.Builder builder = new Request.Builder().url(this.url);
		WDTUrlCallback callback = new WDTUrlCallback(true)
		{
			@Override
			public void onSuccess(Call call, Response response, byte[] data)
			{
				parseResponse(data);
			}

			@Override
			public void onFailure(Call call, Response response, IOException e)
			{
				deliverResult(null, e.getLocalizedMessage());
			}
		};

		this.call = client.newCall(builder.build());
		this.call.enqueue(callback);
	}

	private void parseResponse(byte[] bytes)
	{
		String errMsg = null;
		FrameTimes results = null;
		String json;
		JSONObject object;
		JSONArray array;
		String productId;
		List<String> products;

		try
		{
			json = new String(bytes);
			object = new JSONObject(json);
			results = new FrameTimes();

			for (int i = 0; i < this.productIds.length; ++i)
			{
				productId = this.productIds[i];
				// A missing product key throws, which discards the results for all products.
				array = object.getJSONArray(productId);
				products = new ArrayList<>();

				for (int j = 0; j < array.length(); ++j)
				{
					products.add(array.getString(j));
				}

				results.put(productId, products);
			}

			this.completed = true;
		}
		catch (JSONException e)
		{
			errMsg = e.getLocalizedMessage();
			results = null;
		}

		deliverResult(results, errMsg);
	}

	protected void deliverResult(FrameTimes result, String error)
	{
		// Nothing is delivered when there is neither a nonempty result nor an error message, or
		// when the call was canceled.
		boolean hasFailed = ((null == result) || result.isEmpty()) && (null == error);

		if (!isCanceled() && !hasFailed)
		{
			// Cleared before notifying, so isCanceled reports false afterwards.
			this.call = null;

			FrameTimesListener listener = this.listenerRef.get();

			if (null != listener)
			{
				if (this.completed)
				{
					listener.onFrameTimesTaskDidComplete(result);
				}
				else
				{
					listener.onFrameTimesTaskDidFail(error);
				}
			}
		}
	}

	public boolean isCanceled()
	{
		return (null != this.call) ? this.call.isCanceled() : false;
	}
}
