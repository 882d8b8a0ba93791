/*
 * Stand-in for Google Play services' GoogleApiClient (the Play services app is the host): the client connects
 * at once, calling its connection callbacks, and disconnects on request.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle inConnectionHint);

		void onConnectionSuspended(int inCause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult inResult);
	}

	public static class Builder {
		private final Context mContext;
		private final List<Api> mApis = new ArrayList<>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

		public Builder(Context inContext) {
			mContext = inContext;
		}

		public Builder addApi(Api inApi) {
			mApis.add(inApi);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks inCallbacks) {
			mCallbacks.add(inCallbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener inListener) {
			mFailedListeners.add(inListener);
			return this;
		}

		public GoogleApiClient build() {
			// Connection-failed listeners are dropped here and never called, because this client
			// cannot fail to connect.
			return new GoogleApiClient(mContext, mApis, mCallbacks);
		}
	}

	private final Context mContext;
	private final List<Api> mApis;
	private final List<ConnectionCallbacks> mCallbacks;
	private boolean mConnected;

	private GoogleApiClient(Context inContext, List<Api> inApis, List<ConnectionCallbacks> inCallbacks) {
		mContext = inContext;
		mApis = inApis;
		mCallbacks = inCallbacks;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean hasApi(Api inApi) {
		return mApis.contains(inApi);
	}

	public void connect() {
		if (mConnected)
			return;
		mConnected = true;
		// The callbacks run synchronously inside connect() with a null hint, whereas Play services
		// connects asynchronously and calls onConnected later.
		for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks))
			callbacks.onConnected(null);
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return false;
	}
}
