/*
 * Declares the operations a lightning strike clusterer offers: attaching a map, reacting to camera
 * moves, setting a limit, replacing or removing strikes, per-frame time updates and memory
 * purging.
 */
package com.valteno.android.location.maps.lightning;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import java.util.GregorianCalendar;
import java.util.Set;

public interface WDTLightningStrikeClustererInterface {

    void setMap(GoogleMap inMap);
    void cameraChangedTo(CameraPosition inCamera);
    void setLimit(int inLimit);
    void setStrikes(Set<WDTLightningStrike> inStrikes);
    void removeStrikes();
    void updateFrameTime(GregorianCalendar inFrameTime, boolean inFrameChanged);
    void purgeMemory();
}
