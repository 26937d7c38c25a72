/*
 * Gives the Robolectric tests one shared harness. The constructor drops a broadcast manager left
 * over from another application, makes every media file one second long, and creates AudioService
 * so that a screen built afterwards binds to this same instance. Services are kept in one map per
 * host. service() creates them, and run() feeds them the intents the app has started while idling
 * the main looper. await() and tapRow() are built on run(), so a test acts, runs the host, then
 * checks.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the part of Android that Robolectric leaves out: the app's started and bound services run
 * for real, one instance each, and every media file reports a one-second duration.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, shared by service(), run() and destroyServices(), so each
     * service is created once per host.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Raised before each delivery, so start ids run 1, 2, 3 and so on across every service of this
     * host.
     */
    private int startId;

    Host() {
        forgetEarlierTests();
        // A duration of 1000 ms for any source; tests may install another provider later, and
        // players created after that use it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The binder comes from the instance held in the map, so bound clients and started intents
        // reach the same AudioService.
        IBinder binder = service(AudioService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    /**
     * Each test is a new start of the app, but the support library's LocalBroadcastManager is a
     * process-wide singleton that would keep the receivers of an earlier test's screens.
     */
    private void forgetEarlierTests() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            context.setAccessible(true);
            Object manager = instance.get(null);
            // The manager is cleared only when it belongs to another Application object, so a
            // second Host in the same test keeps the receivers registered earlier.
            if (manager != null && context.get(manager) != app) {
                // With the static instance gone, the next getInstance call builds a manager for
                // the current application.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once; later calls return the stored instance.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Delivers every started intent to its service and runs the main looper until all is quiet. */
    void run() {
        // The cap of 100 deliveries stops services that keep starting each other; anything still
        // queued after that stays for the next call.
        for (int i = 0; i < 100; i++) {
            // Idling first lets posted work start its services before the queue of started intents
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                // The started intent must name its component, because the service class is looked
                // up by that name.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                // service(type) has just made sure the controller exists, so this lookup is never
                // null.
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Destroys every service this host created, so their receivers, which LocalBroadcastManager
     * keeps across tests, leave with them.
     */
    void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Clearing the map makes a later service() call create a fresh instance.
        services.clear();
    }

    /** Runs the host until the condition holds, for at most ten seconds. */
    void await(Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time, 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            // The condition is tested before the deadline, so one that holds on the last round
            // still passes.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // A real sleep gives work on other threads time to progress between rounds.
            Thread.sleep(10);
        }
    }

    /** Taps the row of the given position in a screen's track list. */
    void tapRow(RecyclerView list, int position) {
        // Running first lets the list lay out and bind its rows; findViewHolderForAdapterPosition
        // gives null for a row that is not laid out.
        run();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        // Running afterwards delivers the intents that the click started.
        run();
    }
}
