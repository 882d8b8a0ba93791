/*
 * Lets the user type an address, geocodes it with WDTClientGeocoder and lists the matching places.
 * Tapping a match opens WHTLocationSearchConfirmFragment for it. The keyboard's Done or Search
 * action and the search button both run performSearch. Geocoder callbacks rewrite the results list
 * in place, and that list backs the adapter, so notifyDataSetChanged shows the new rows. The
 * confirm fragment is added over fullScreenLayout while this one is hidden on the back stack, so
 * back returns here with the results kept.
 */
package com.valteno.android.whitelabel.fragments.location;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valteno.android.application.gui.WDTTheme;
import com.valteno.android.core.geocoder.WDTClientGeocoder;
import com.valteno.android.core.geocoder.WDTGeocoder;
import com.valteno.android.core.location.WDTGeocoderLocation;
import com.valteno.android.utils.WDTInterfaceUtils;
import com.valteno.android.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for searching and adding locations to be saved.
 */
public class WHTLocationSearchFragment extends Fragment {

	/**
	 * Builds rows in code as plain TextViews, so the resource id passed to the constructor (0) is
	 * never inflated.
	 */
	private static class SearchResultAdapter extends ArrayAdapter<WDTGeocoderLocation> {

		private WDTTheme theme;

		public SearchResultAdapter(Context inContext,
		                           int inResource,
		                           ArrayList<WDTGeocoderLocation> inObjects) {
			super(inContext, inResource, inObjects);

			theme = new WDTTheme(inContext, "LightText16");
		}

		@Override
		public View getView(int inPosition,
		                    View inConvertView,
		                    ViewGroup inParent) {

			if (inConvertView == null) {
				final Context context = getContext();

				TextView textView = new TextView(this.getContext());
				inConvertView = textView;
				// Each new row gets a fixed height from adview_height, with its text centred
				// vertically.
				textView.setHeight(context.getResources().getDimensionPixelSize(R.dimen.adview_height));
				textView.setGravity(Gravity.CENTER_VERTICAL);
			}

			TextView view = (TextView)inConvertView;
			view.setText(this.getItem(inPosition).getName());

			// The theme is applied on every bind, to recycled rows as well as new ones.
			theme.apply(view);

			return inConvertView;
		}
	}

	private ListView resultsList;
	private EditText searchEdit;
	private SearchResultAdapter resultsAdapter;
	/**
	 * The same instance is handed to the adapter, so the callbacks must edit this list rather than
	 * replace it.
	 */
	private ArrayList<WDTGeocoderLocation> results;

	/* Lifecycle */
	@Override
	public View onCreateView(LayoutInflater inInflater, ViewGroup inContainer, Bundle inSavedInstanceState) {
		final View contentView = inInflater.inflate(R.layout.fragment_location_search, inContainer, false);

		this.resultsList = (ListView) contentView.findViewById(R.id.locationSearchListView);
		this.searchEdit = (EditText) contentView.findViewById(R.id.locationSearchAddress);
		this.searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView inView, int inActionId, KeyEvent inEvent) {
				boolean handled = false;

				// Only Done and Search are handled; returning false for other actions leaves them
				// to default handling.
				if ((inActionId == EditorInfo.IME_ACTION_DONE) || (inActionId == EditorInfo.IME_ACTION_SEARCH)) {
					performSearch();
					handled = true;
				}
				return handled;
			}
		});
		this.setupSearchButton(contentView);

		this.results = new ArrayList<>();
		this.resultsAdapter = new SearchResultAdapter(this.getActivity(), 0, this.results);
		this.resultsList.setAdapter(this.resultsAdapter);
		this.resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> inAdapterView,
			                        View inView,
			                        int inPosition,
			                        long inId) {
				// The keyboard is closed before leaving, since onResume here opens it.
				WDTInterfaceUtils.hideSoftKeyboard(searchEdit);
				final WDTGeocoderLocation loc = resultsAdapter.getItem(inPosition);

				final WHTLocationSearchConfirmFragment fragment = new WHTLocationSearchConfirmFragment();
				// setLocation must come before the transaction, because the confirm fragment reads
				// it in onActivityCreated.
				fragment.setLocation(loc);

				getActivity()
						.getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.transition_from_right,
						                     R.anim.transition_to_left,
						                     R.anim.transition_to_right,
						                     R.anim.transition_from_left)
						.add(R.id.fullScreenLayout, fragment)
						.hide(WHTLocationSearchFragment.this)
						.addToBackStack(null)
						.commit();
			}
		});

		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Opens the keyboard each time this screen resumes, including when back returns from the
		// confirm fragment.
		WDTInterfaceUtils.showSoftKeyboard(this.getContext());
	}

	/* Click Methods */
	private void setupSearchButton(final View inView) {
		final View searchButton = inView.findViewById(R.id.locationSearchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View inView) {
				performSearch();
			}
		});
	}

	/* Helper Methods */

	/**
	 * Run the search function of the geocoder.
	 */
	private void performSearch() {
		final String searchText = this.searchEdit.getText().toString();

		// An empty or whitespace-only query does nothing and shows no error.
		if (!searchText.trim().equals("")) {
			WDTGeocoder.WDTGeocoderCallback locationSearchCallback = new WDTGeocoder.WDTGeocoderCallback() {
				@Override
				public void onSuccess(WDTGeocoder inUrl,
				                      List<WDTGeocoderLocation> inResults) {
					// A null result leaves the previous results on screen.
					if (inResults != null) {
						// Clears then copies, so an empty result list clears the screen while a
						// null one changes nothing.
						results.removeAll(results);
						for (WDTGeocoderLocation loc : inResults) {
							results.add(loc);
						}
						resultsAdapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onFailure(WDTGeocoder inUrl,
				                      String inError) {
					// On failure the list empties and the error text appears on the search field.
					results.clear();
					resultsAdapter.notifyDataSetChanged();
					searchEdit.setError(inError);
				}
			};
			// A new geocoder is made for every search, each with its own callback.
			final WDTClientGeocoder geocoder = new WDTClientGeocoder(getActivity());
			geocoder.doLookup(searchText, locationSearchCallback);
		}
	}
}
