/*
 * Adapts OkHttp's Callback into onSuccess and onFailure hooks that receive the response bytes,
 * optionally delivered on the main thread. OkHttp calls onResponse or onFailure on its own thread;
 * these route through notifySuccess or notifyFailure, which call the subclass hook and then close
 * the response, either directly or inside a Runnable posted to the main-thread Handler.
 */
package com.valteno.android.networking;

import android.os.Handler;

import com.valteno.android.utils.WDTDispatchUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class WDTUrlCallback implements Callback {

    /**
     * Null means the hooks run directly on OkHttp's callback thread.
     */
    private Handler handler;

    public WDTUrlCallback(final boolean inReplyOnMainThread) {
        handler = inReplyOnMainThread ? WDTDispatchUtils.mainThreadHandler() : null;
    }

    public abstract void onSuccess(final Call inCall, final Response inResponse, final byte[] inData);

    public abstract void onFailure(final Call inCall, final Response inResponse, final IOException inException);

    @Override
    public void onResponse(final Call inCall, final Response inResponse) {

        // Only 2xx codes count as success; a 404, for example, goes to onFailure with an
        // IOException built from the response text.
        if(inResponse.isSuccessful()) {
            try {

                // The body is read here, on OkHttp's thread, so a main-thread reply gets ready
                // bytes and does no I/O.
                notifySuccess(inCall, inResponse, inResponse.body().bytes());

            } catch (IOException e) {

                notifyFailure(inCall, inResponse, e);

            } finally {

                // Runs whether reading succeeded or failed.
                WDTHttpHelper.closeResponse(inResponse);
            }
        } else {
            notifyFailure(inCall, inResponse, new IOException("Unexpected code " + inResponse));
        }
    }

    @Override
    public void onFailure(final Call inCall, final IOException inException) {

        // A network-level failure has no response, so subclasses receive null for it.
        notifyFailure(inCall, null, inException);
    }

    private void notifySuccess(final Call inCall, final Response inResponse, final byte[] inData)
    {
        // The response is closed only after the subclass hook runs, so the hook can still read it,
        // for example its headers.
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    onSuccess(inCall, inResponse, inData);
                    WDTHttpHelper.closeResponse(inResponse);
                }
            });
        }
        else
        {
            onSuccess(inCall, inResponse, inData);
            WDTHttpHelper.closeResponse(inResponse);
        }
    }

    private void notifyFailure(final Call inCall, final Response inResponse, final IOException inException)
    {
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    onFailure(inCall, inResponse, inException);
                    WDTHttpHelper.closeResponse(inResponse);
                }
            });
        }
        else
        {
            onFailure(inCall, inResponse, inException);
            WDTHttpHelper.closeResponse(inResponse);
        }
    }
}
