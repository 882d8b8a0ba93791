// Stand-in for the Jalvilix video surface view (a renderer part, not rebuilt): a SurfaceView whose
// holder gives a surface over an off-screen SurfaceTexture, handed to the listener once it is set.
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class JalvilixSurfaceView extends SurfaceView {

    public interface SurfaceChangeListener {
        void onSurfaceHolderChanged(SurfaceHolder surfaceHolder);
    }

    private final Surface surface = new Surface(new SurfaceTexture(0));
    private final SurfaceHolder holder = new Holder();

    public JalvilixSurfaceView(Context context) {
        super(context);
    }

    public void setSurfaceChangeListener(SurfaceChangeListener listener) {
        if (listener != null) {
            listener.onSurfaceHolderChanged(holder);
        }
    }

    @Override
    public SurfaceHolder getHolder() {
        return holder;
    }

    private class Holder implements SurfaceHolder {
        /**
         * Callbacks are ignored in this stub, so surfaceCreated, surfaceChanged and
         * surfaceDestroyed never reach them, unlike the holder of an Android SurfaceView, which
         * calls them as its surface comes and goes.
         */
        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, getWidth(), getHeight());
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
