/*
 * Confirms a geocoded search result before saving it. The result's name appears in an editable
 * field and its position as a draggable marker on a map. Save adds a WDTLocation with the edited
 * name and the marker's position through WDTLocationManager, then pops this fragment. setLocation
 * must run before the fragment is attached; it keeps the result in a field and in the arguments,
 * so a recreated fragment rebuilds it in onActivityCreated. A new SupportMapFragment is added on
 * every resume and removed on every pause, and each map readiness places a fresh marker.
 */
package com.valteno.android.whitelabel.fragments.location;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valteno.android.core.extras.WDTLatLng;
import com.valteno.android.core.location.WDTGeocoderLocation;
import com.valteno.android.location.WDTLocation;
import com.valteno.android.location.WDTLocationManager;
import com.valteno.android.location.maps.WDTMapHelper;
import com.valteno.android.whitelabel.R;
import com.valteno.android.whitelabel.WHTMainActivity;
import com.valteno.android.whitelabel.helpers.WHTFragmentHelper;

public class WHTLocationSearchConfirmFragment extends Fragment {

	private EditText 			addressEdit;
	private WDTGeocoderLocation geocoderLocation;
	private SupportMapFragment 	mapFragment;
	/**
	 * Null until the map is ready and setupMap has placed it; save does nothing while it is null.
	 */
	private Marker 				marker;

	/* Lifecycle */

	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		final View contentView = inInflater.inflate(R.layout.fragment_location_search_confirm, inContainer, false);
		this.addressEdit = (EditText) contentView.findViewById(R.id.locationSaveAddress);
		this.setupSaveButton(contentView);

		return contentView;
	}

	@Override
	public void onActivityCreated(final Bundle inSavedInstance) {
		super.onActivityCreated(inSavedInstance);
		// setLocation must be called before this fragment is attached. A fragment that the system
		// recreates gets the location back from the arguments that setLocation kept.
		if (this.geocoderLocation == null) {
			final Bundle arguments = this.getArguments();
			// Reached when the field is empty, as after the system recreates the fragment; it
			// rebuilds the result from the arguments written by setLocation.
			this.geocoderLocation = new WDTGeocoderLocation(arguments.getString("name"), new WDTLatLng(arguments.getDouble("latitude"), arguments.getDouble("longitude")));
		}
		this.addressEdit.setText(geocoderLocation.getName());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with removeMapFragment in onPause, so each resume gets its own map fragment.
		this.addMapFragment();
	}

	@Override
	public void onPause() {
		super.onPause();
		this.removeMapFragment();
	}

	/* Click Methods */
	private void setupSaveButton(final View inView) {
		inView.findViewById(R.id.locationSaveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View inView) {

				// Save the current marker location and the user supplied name.
				if (marker == null) {
					// A tap before the map is ready is ignored, since there is no position to save
					// yet.
					return;
				}
				// The marker's position, not the geocoded one, is saved, so dragging the marker
				// moves the saved point. The name comes from the edit field, so the user can
				// rename the location.
				final WDTLatLng wdtLatLng = WDTMapHelper.convertPosition(marker.getPosition());
				final WDTLocation locationResult = new WDTLocation(addressEdit.getText().toString(), wdtLatLng);

				((WHTMainActivity)getActivity()).showInfoPopupViewWithText("Adding " + locationResult.getName() + " ...");
				// The popup stays up until the manager's callback. The fragment pops in both
				// outcomes, with a toast only on failure.
				WDTLocationManager.getInstance().addLocation(locationResult, new WDTLocationManager.WDTLocationCallback() {
					@Override
					public void onComplete(boolean inSuccess) {
						((WHTMainActivity)getActivity()).hideInfoPopupView();
						if (!inSuccess) {
							Toast.makeText(getActivity(), "Could not add " + locationResult.getName(), Toast.LENGTH_LONG).show();
						}
						WHTFragmentHelper.popFragment(getActivity(), false);
					}
				});
			}
		});
	}

	private void setupMap(GoogleMap googleMap) {

		// Needs both the geocoded result and a map; otherwise no marker is placed and save stays
		// disabled.
		if (this.geocoderLocation != null && googleMap != null) {
			final LatLng location = new LatLng(this.geocoderLocation.getLatitude(), geocoderLocation.getLongitude());
			// Centres on the result at zoom level 12.
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(location).zoom(12).build()));
			marker = googleMap.addMarker(new MarkerOptions().position(location));
			marker.setDraggable(true);

			googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
				@Override
				public void onMarkerDrag(Marker inMarker) {
				}

				@Override
				public void onMarkerDragEnd(Marker inMarker) {
					// Update the draggable marker with the new position.
					marker.setPosition(inMarker.getPosition());
				}

				@Override
				public void onMarkerDragStart(Marker inMarker) {
				}
			});
		}
	}

	/* Public Methods */

	public void setLocation(final WDTGeocoderLocation inLoc) {
		// The field serves the normal path, and the argument keys match those read back in
		// onActivityCreated.
		this.geocoderLocation = inLoc;
		final Bundle arguments = new Bundle();
		arguments.putString("name", inLoc.getName());
		arguments.putDouble("latitude", inLoc.getLatitude());
		arguments.putDouble("longitude", inLoc.getLongitude());
		this.setArguments(arguments);
	}

	/* Helper Methods */
	private void addMapFragment() {
		FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
		// A fresh map fragment on each resume. Its onMapReady callback runs setupMap, which
		// replaces the marker.
		this.mapFragment = new SupportMapFragment();
		this.mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap inGoogleMap) {
				setupMap(inGoogleMap);
			}
		});

		fragmentTransaction.add(R.id.mapFragmentContainer, this.mapFragment);
		fragmentTransaction.commit();
	}

	private void removeMapFragment() {
		if (this.mapFragment != null) {
			FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
			fragmentTransaction.remove(this.mapFragment);
			fragmentTransaction.commit();

			// Cleared so a second pause without a resume does not remove it again.
			this.mapFragment = null;
		}
	}
}
