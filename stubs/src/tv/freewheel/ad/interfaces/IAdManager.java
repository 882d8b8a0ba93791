/*
 * Stand-in for FreeWheel's IAdManager (an ad service that can't be had here): the manager members the
 * app calls.
 */
package tv.freewheel.ad.interfaces;

import android.location.Location;

public interface IAdManager {
	void setServer(String inServerUrl);

	void setNetwork(int inNetworkId);

	IAdContext newContext();

	void setLocation(Location inLocation);
}
