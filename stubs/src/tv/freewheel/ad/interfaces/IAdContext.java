/*
 * Stand-in for FreeWheel's IAdContext (an ad service that can't be had here): one ad request with its
 * slots and event listeners.
 */
package tv.freewheel.ad.interfaces;

import android.app.Activity;

public interface IAdContext {
	IConstants getConstants();

	void setProfile(String inNetworkProfile, String inGlobalProfile, String inFallbackNetworkProfile, String inFallbackGlobalProfile);

	void setSiteSection(String inId, int inRandom, int inNetworkId, int inIdType, int inFallbackId);

	void addSiteSectionNonTemporalSlot(String inCustomId, String inAdUnit, int inWidth, int inHeight, String inSlotProfile, boolean inAcceptCompanion, String inAcceptContentType, String inAcceptPrimaryContentType);

	void setActivity(Activity inActivity);

	void addEventListener(String inEventType, IEventListener inListener);

	void submitRequest(double inTimeoutSeconds);

	ISlot getSlotByCustomId(String inCustomId);

	void dispose();
}
