/*
 * Geocodes place names and coordinates through the platform Geocoder. Each lookup checks its input
 * on the calling thread and runs the synchronous Geocoder call on a background thread. It then
 * turns the Address list into WDTGeocoderLocation objects and posts them to the main thread for
 * the callback. Lookup exceptions reach the callback as an empty list through onSuccess, not
 * through onFailure.
 */
package com.valteno.android.core.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.valteno.android.core.R;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.location.WDTGeocoderLocation;
import com.valteno.android.utils.WDTDispatchUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device geocoder that can be used for easy lookup using the OS geocoder service
 */
public class WDTClientGeocoder extends WDTGeocoder {

	private Geocoder geocoder;
	
	public WDTClientGeocoder(Context inContext) {
		// Uses the device's default locale, taken at construction, for the returned addresses.
		geocoder = new Geocoder(inContext, Locale.getDefault());
	}
	
	/**
	 * Returns true when the lookup must stop. A null input overrides the missing-service message,
	 * so when there is neither a service nor input the callback gets the bad-input message.
	 */
	private boolean validateInput(Object inInput, final WDTGeocoderCallback inCallback) {

		String errorMessage = null;
		if (!Geocoder.isPresent())
			errorMessage = WDTResourceUtils.getStringById(R.string.geocodeNoService);

		if (inInput == null)
			errorMessage = WDTResourceUtils.getStringById(R.string.geocodeBadInput);

		boolean hasError = errorMessage != null;

		if (inCallback != null && hasError)
			inCallback.onFailure(this, errorMessage);

		return hasError;
	}
	
	public void doLookup(final String inSearchString, final WDTGeocoderCallback inCallback) {

		if (this.validateInput(inSearchString, inCallback))
			return;

		// The Geocoder calls are synchronous, so they run on a background thread.
		WDTDispatchUtils.performBackgroundRunnable(new Runnable() {

			@Override
			public void run() {
				ArrayList responseObjects = lookupByName(inSearchString);
				List<WDTGeocoderLocation> responseObject = parseResponse(responseObjects);
				deliverResults(responseObject, inCallback);
			}
		});
	}
	
	public void doReverseLookup(final WDTLatLng inPosition, final WDTGeocoderCallback inCallback) {

		if (this.validateInput(inPosition, inCallback))
			return;

		WDTDispatchUtils.performBackgroundRunnable(new Runnable() {
			
			@Override
			public void run() {
				ArrayList responseObjects = lookupByPosition(inPosition);
				List<WDTGeocoderLocation> responseObject = parseResponse(responseObjects);
				deliverResults(responseObject, inCallback);
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected List<WDTGeocoderLocation> parseResponse(Object inResponse) {

		if (inResponse == null)
			return new ArrayList<>();

		// The cast holds because both lookup methods return ArrayList<Address>.
		List<Address> addressList = (ArrayList<Address>) inResponse;

		List<WDTGeocoderLocation> results = new ArrayList<>();
		Address address;

		for (int i = 0; i < addressList.size(); i++) {

			address = addressList.get(i);

			String name = shortAddressName(address);
			// Drops the addresses for which shortAddressName gives null.
			if (name != null) {
				WDTLatLng loc = new WDTLatLng(address.getLatitude(), address.getLongitude());
				results.add(new WDTGeocoderLocation(name, loc));
			}
		}

		return results;
	}
	
	private void deliverResults(final List<WDTGeocoderLocation> inResults, final WDTGeocoderCallback inCallback) {

		WDTDispatchUtils.mainThreadHandler().post(new Runnable() {

			@Override
			public void run() {

				// If the geocoder is canceled before this post runs, the callback is skipped and
				// no other callback follows.
				if (inCallback != null && !isCanceled())
					inCallback.onSuccess(WDTClientGeocoder.this, inResults);
			}
		});
	}
	
	private ArrayList<Address> lookupByName(String inSearchString) {

		ArrayList<Address> addresses = null;
		try {
			// Asks for at most 25 matches. An IOException or IllegalArgumentException is printed
			// and gives null, which parseResponse turns into an empty list.
			List<Address> found = geocoder.getFromLocationName(inSearchString, 25);
			if (found != null)
				addresses = new ArrayList<>(found);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return addresses;
	}
	
	private ArrayList<Address> lookupByPosition(WDTLatLng inPosition) {

		ArrayList<Address> addresses = null;
		try {
			// Uses the same 25-match limit and the same error handling as lookupByName.
			List<Address> found = geocoder.getFromLocation(inPosition.latitude, inPosition.longitude, 25);
			if (found != null)
				addresses = new ArrayList<>(found);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

		return addresses;
	}
}
