package com.valteno.android.whitelabel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valteno.android.whitelabel.managers.WHTFeatureManager;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.server.PushApiHandler;
import stubs.server.StoreRedeemHandler;
import stubs.server.StubServer;

/**
 * The start command (README): `mvn -B test -Dtest=StartRunner -Dstart=true` runs the app in
 * Robolectric from its launcher against the local stand-in server with the sample data of
 * stubs/data, and writes a PNG of each screen it reaches to target/screens/. It only does the
 * host's part and asserts nothing; other test runs skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        Assume.assumeTrue(Boolean.getBoolean("start"));
        server = WHTHost.serve(new File("stubs/data"));
        server.handle("/mobile.api.push-service.example/v3/", new PushApiHandler());
        server.handle("/api.store.example/v1/", new StoreRedeemHandler());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            WHTHost.stop(server);
        }
    }

    @Test
    public void start() throws Exception {
        WHTHost.device(35.47, -97.52);
        // The app's own start ran before the host could answer the store's billing intent.
        WHTHost.billing();
        WHTFeatureManager.getInstance().getStore().startService();
        Activity splash = WHTHost.launch();
        writeScreen(splash, "1-splash");

        Activity main = WHTHost.handOver(splash).get();
        final TextView temperature = (TextView) main.findViewById(R.id.currentConditionTemp);
        WHTHost.waitFor(() -> temperature.getText().length() > 0);
        writeScreen(main, "2-main");

        final DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        WHTHost.waitFor(() -> drawer.isDrawerOpen(GravityCompat.START));
        writeScreen(main, "3-drawer");
    }

    /** Draws the window as it stands once its running view animations have ended. */
    private static void writeScreen(Activity inActivity, String inName) throws Exception {
        View view = inActivity.getWindow().getDecorView();
        endAnimations(view);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, inName + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void endAnimations(View inView) {
        if (inView.getAnimation() != null) {
            inView.getAnimation().setStartTime(-Duration.ofHours(1).toMillis());
        }
        if (inView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) inView).getChildCount(); i++) {
                endAnimations(((ViewGroup) inView).getChildAt(i));
            }
        }
    }
}
