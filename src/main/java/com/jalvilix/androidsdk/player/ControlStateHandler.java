package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.DataEvents;

/**
 * Keeps the seek controls from acting while an ad plays: a seek request made during an ad is
 * consumed.
 */
public class ControlStateHandler extends BasePlayer implements DataEvents.InternalEventListener {

    @Override
    public boolean onInternalEvent(DataEvents.InternalEvent event, Bundle extra) {
        return event == DataEvents.InternalEvent.REQUEST_SEEK && extra.getBoolean("curIsAd");
    }

    @Override
    protected void reset() {
    }
}
