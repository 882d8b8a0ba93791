/*
 * Stand-in for Google Maps' MapFragment (com.google.android.gms.maps, a renderer that needs Google Play
 * services): a platform Fragment whose view is a placeholder MapView; maps asked for before the view exists
 * are handed on once it does.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
	private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
	private MapView mMapView;

	public void getMapAsync(OnMapReadyCallback inCallback) {
		if (mMapView != null) {
			mMapView.getMapAsync(inCallback);
		} else {
			mPendingCallbacks.add(inCallback);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedState) {
		mMapView = new MapView(getActivity());
		mMapView.onCreate(inSavedState);
		for (OnMapReadyCallback callback : mPendingCallbacks) {
			mMapView.getMapAsync(callback);
		}
		mPendingCallbacks.clear();
		return mMapView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mMapView = null;
	}
}
