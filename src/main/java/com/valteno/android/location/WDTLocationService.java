/*
 * Keeps a Google Play services location client connected for the life of the service and forwards
 * fixes to WDTLocationManager. onCreate prepares a foreground-rate request and builds the client,
 * onStartCommand connects it, and onConnected pushes the last known fix and registers for updates.
 * The two set...Priority methods change the shared LocationRequest and re-register it, which only
 * takes effect while the client is connected; otherwise the settings wait for onConnected.
 * Availability reports are cached in locationAvailable and posted as
 * WDTEventLocationServicesChanged, and onDestroy disconnects and drops the client.
 */
package com.valteno.android.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.valteno.android.core.dates.WDTDate;
import com.valteno.android.core.events.WDTEventLocationServicesChanged;

public class WDTLocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
												GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Update intervals in milliseconds, five and twenty times WDTDate.MILLIS_PER_MINUTE; the int
	 * cast applies to MILLIS_PER_MINUTE before the multiplication.
	 */
	private final static int foregroundInterval = (int)WDTDate.MILLIS_PER_MINUTE*5;
	private final static int backgroundInterval = (int)WDTDate.MILLIS_PER_MINUTE*20;
	
	private GoogleApiClient apiClient;
	private LocationRequest locationRequest;
	/**
	 * True from the connect() call in onStartCommand until onConnected or onConnectionFailed, so
	 * repeated start commands do not issue a second connect while one is pending.
	 */
	private boolean connecting = false;
	private Boolean playServicesAvailable = false;
	private boolean initialized;
	private boolean locationAvailable;
    private final IBinder binder = new WDTLocationServiceBinder();

	public class WDTLocationServiceBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service instance through
		 * the binder returned by onBind.
		 */
		WDTLocationService getService() {
			return WDTLocationService.this;
		}
    }

	private LocationListener locationListener = new LocationListener()
														{
															@Override
															public void onLocationChanged(Location inLocation) {
                                                                //Forward location updates to the location manager.
                                                                WDTLocationManager.getInstance().onLocationChanged(inLocation);
															}
														};

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

	@Override
    public void onCreate() {
		super.onCreate();

		connecting = false;
		initialized = false;
		locationAvailable = false;

		locationRequest = LocationRequest.create();
        // The client does not exist yet at this point, so this only sets the priority and
        // interval; the request is registered later from onConnected.
        setForegroundRequestPriority();

		//Check to make sure playservices are available.
		int res = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if(res == ConnectionResult.SUCCESS)
			playServicesAvailable = true;

		//Create the api client.
		buildApiClient();
			
	}

	public boolean locationServicesAvailable() { return this.locationAvailable; }

	public void setForegroundRequestPriority() {
		//Call this method when UI is active
		if (locationRequest != null) {
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest.setInterval(foregroundInterval);
			requestLocationUpdates();
		}
	}
	
	public void setBackgroundRequestPriority() {
		//Call this method when app UI goes inactive
		if (locationRequest != null) {
			locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);	
			locationRequest.setInterval(backgroundInterval);
			requestLocationUpdates();
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags,int startId) {
		
		super.onStartCommand(intent, flags, startId);

		// Ensures apiClient is non-null before the connect checks below dereference it.
		buildApiClient();
		
		//Connect the api client.
		if(apiClient == null || (playServicesAvailable && !apiClient.isConnected() && !connecting)) {
			if(!apiClient.isConnected() || (!apiClient.isConnecting() && !connecting)) {
				connecting = true;
				apiClient.connect();
			}
		}
			
		// START_STICKY asks the system to recreate the service after killing it, which runs
		// onStartCommand again and reconnects.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//Disconnect and release the api client.
		releaseClient();
	}
	
	
	// ================================ API helper methods ==================================
		
	@Override
	public void onConnected(Bundle inBundle) {
		connecting = false;
		
		//Push the last known location, then register for location updates.
		if(apiClient != null) {
			try {
				// getLastLocation may return null when no fix is cached and throws
				// SecurityException without location permission; both cases just skip the push.
				Location tmpLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
				if(tmpLocation != null) {
					WDTLocationManager.getInstance().onLocationChanged(tmpLocation);
				}
			}
			catch (SecurityException e){}
		}
		
		// Registers with whichever foreground or background settings were last applied to
		// locationRequest.
		this.requestLocationUpdates();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		//Connection to google play services was lost, try to connect again.
		if(apiClient != null)
			apiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult inResult) {
		// Clearing the flag lets the next onStartCommand try to connect again.
		connecting = false;
	}
	
	private void buildApiClient() {
		//Build the client object.
		if(apiClient == null) {
			apiClient= new GoogleApiClient.Builder(this)
			        .addApi(LocationServices.API)
			        .addConnectionCallbacks(this)
			        .addOnConnectionFailedListener(this).build();
		}
	}
	
	private void requestLocationUpdates() {
		//Request location updates if the client is connected.
		if(apiClient != null && this.apiClient.isConnected()) {
			try {
				// Registers both the listener, which forwards fixes, and the callback, which
				// tracks availability; the null looper makes callbacks run on the calling thread.
				LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest,  locationListener);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback, null);
			} catch (SecurityException unlikely) {
				//Location permission is missing; ignore.
			}
		}
	}
	
	
	private void disconnectClient() {
		//Disconnect from google play services.
		if(this.apiClient != null && this.apiClient.isConnected() ) {
			this.apiClient.disconnect();
		}
	}
	
	private void releaseClient() {
		this.connecting = false;
		// Only disconnects when Play services were available at creation; the reference is cleared
		// either way so buildApiClient would make a new client.
		if(playServicesAvailable) {
				this.disconnectClient();
		}
		
		this.apiClient = null;
	}

    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            // Cached so locationServicesAvailable() can answer synchronously; it stays false until
            // the first availability report arrives.
            WDTLocationService.this.locationAvailable = locationAvailability.isLocationAvailable();

            WDTEventLocationServicesChanged.postEvent(WDTLocationService.this.locationAvailable);
        }
    };

}
