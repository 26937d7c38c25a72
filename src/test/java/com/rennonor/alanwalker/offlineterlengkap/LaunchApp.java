/*
 * Smoke test over every screen the manifest lists under the launcher category. It uses one Host,
 * so both screens share the same AudioService. Each screen is built, its first row tapped,
 * playback awaited and the repeat indicator clicked. Its decor view is then drawn into a bitmap
 * and written as a PNG named after the activity class. The activity is torn down before the next
 * one starts.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: launches each launcher activity of the manifest, plays its first track, taps the repeat
 * indicator (the screens share the mode: ONE_TRACK, then ALL_TRACKS) and saves a screenshot of each
 * screen under target/screenshots, at a phone's density so that the buttons' words show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void startsEachScreenAndPlaysItsFirstTrack() throws Exception {
        Host host = new Host();
        // Setting the package limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        // The manifest must offer exactly two launcher screens, each with three rows.
        assertEquals(2, screens.size());
        for (ResolveInfo screen : screens) {
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            // setup() runs the activity through create, start and resume, so the list exists and
            // the screen has asked to bind the service.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            Activity activity = controller.get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            assertEquals(3, list.getAdapter().getItemCount());
            host.tapRow(list, 0);
            AudioService service = host.service(AudioService.class);
            // Playback starts asynchronously, so the test waits until the shared service reports
            // it is playing.
            host.await(service::isPlaying);
            assertEquals(0, service.getPlaylist().getCurrentIndex());
            activity.findViewById(R.id.indicator_repeat).performClick();
            host.run();

            // Drawing the root view into a bitmap relies on the native graphics mode set on the
            // class.
            View root = activity.getWindow().getDecorView().getRootView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/" + type.getSimpleName() + ".png");
            // The folder is created on first use; mkdirs does nothing if it already exists.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // compress returns false when it fails to write, so a failed screenshot fails the
                // test.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
            }
            // Tearing the screen down before the next iteration stops two screens from reacting to
            // the same service at once.
            controller.pause().stop().destroy();
        }
    }
}
