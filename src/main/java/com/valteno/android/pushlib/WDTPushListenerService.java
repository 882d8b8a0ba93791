package com.valteno.android.pushlib;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Service that receives push token refreshes and passes them to the push manager.
 */
public class WDTPushListenerService extends FirebaseInstanceIdService {

    /**
     * Gets called when the token is refreshed. The new token is passed on to the push manager.
     */
    @Override
    public void onTokenRefresh() {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        // The token is sent before it is stored; getToken may return null while no token is
        // available yet.
        WDTPushManager.getInstance().updatePushToken(deviceToken, null);

        WDTPushManager.getInstance().setPushToken(deviceToken);
    }
}
