/*
 * Tests the two playlist manager services through started intents and the local broadcasts they
 * send back. ManagerCase holds everything that differs between Audio608339 and Audio608333, so
 * each test runs the same steps over MANAGERS with a fresh Host per manager. listen() registers a
 * collector into received, and answer() clears it, starts an intent and waits for the first reply.
 * The managers' saved file begins with a millisecond timestamp line, which setAge rewrites to make
 * a file look old. The last test also starts a loopback HTTP server so that a feed can be expanded
 * without leaving the machine.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The two playlist managers (LOAD, EXPAND, SAVE, CANCEL) and the screens' side of them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key the managers read or send, such as FILENAME, STATUS and
     * PLAYLIST_ID.
     */
    private static final String EXTRA = "com.rennonor.alanwalker.offlineterlengkap.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the maximum age for LOAD.
     */
    private static final long DAY = 86400000L;

    /** One manager with its screen, its arrays and the names the screen uses with it. */
    private static final class ManagerCase {
        final boolean is39;
        final String name;
        final String prefix;
        final String file;
        final String id;
        final Class<? extends Service> type;
        final Class<? extends Activity> screen;
        /**
         * Resource ids in the order files, titles, descriptions, types; expandIntent and setTracks
         * rely on that order.
         */
        final int[] arrays;

        ManagerCase(boolean is39) {
            this.is39 = is39;
            name = is39 ? "Audio608339" : "Audio608333";
            prefix = "com.rennonor.alanwalker.offlineterlengkap." + name + ".PlaylistManager.";
            file = name + "_playlist.json";
            id = is39 ? "Audio608339/playlist_1" : "Audio608333/playlist_0";
            type = is39 ? Audio608339_PlaylistManager.class : Audio608333_PlaylistManager.class;
            screen = is39 ? Audio608339.class : Audio608333.class;
            arrays = is39
                    ? new int[] {R.array.Audio608339_track_files, R.array.Audio608339_track_titles,
                            R.array.Audio608339_track_descriptions, R.array.Audio608339_track_types}
                    : new int[] {R.array.Audio608333_track_files, R.array.Audio608333_track_titles,
                            R.array.Audio608333_track_descriptions, R.array.Audio608333_track_types};
        }

        PlaylistStatus status(Application app) {
            return is39 ? Audio608339_PlaylistManager.readStatus(app) : Audio608333_PlaylistManager.readStatus(app);
        }

        Playlist current() {
            return is39 ? Audio608339_PlaylistManager.getCurrentPlaylist() : Audio608333_PlaylistManager.getCurrentPlaylist();
        }

        void setCurrent(Playlist playlist) {
            if (is39) {
                Audio608339_PlaylistManager.setCurrentPlaylist(playlist);
            } else {
                Audio608333_PlaylistManager.setCurrentPlaylist(playlist);
            }
        }

        Intent intent(Context context, String action) {
            // The intent names the manager class, so Host.run can resolve it, and it always
            // carries the manager's own file name.
            return new Intent(prefix + "action." + action, null, context, type).putExtra(EXTRA + "FILENAME", file);
        }
    }

    private static final ManagerCase[] MANAGERS = {new ManagerCase(true), new ManagerCase(false)};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /**
     * Must be called after new Host, which may replace the broadcast manager. Each manager's
     * filter uses its own prefix, so receivers left from earlier passes in the same test never see
     * another manager's broadcasts.
     */
    private void listen(ManagerCase m) {
        received.clear();
        IntentFilter filter = new IntentFilter();
        // A filter only matches intents whose categories it contains, so adding the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The EXPAND intent as the screens' expandPlaylist sends it, once the manager's current list is set. */
    private Intent expandIntent(ManagerCase m) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = m.id;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.className = m.screen.getName();
        // The manager expands the list set as current, so it must be set before the intent is
        // sent.
        m.setCurrent(expander.build());
        return m.intent(app, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent(ManagerCase m, long maxAge) {
        return m.intent(app, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the intent and returns the manager's first broadcast about it. */
    private Intent answer(Host host, Intent intent) throws Exception {
        // Clearing first ensures that received.get(0) answers this intent and not an earlier one.
        received.clear();
        app.startService(intent);
        host.await(() -> !received.isEmpty());
        return received.get(0);
    }

    private static String action(Intent broadcast) {
        // Keeps the part after the last dot, for example "PLAYLIST_SAVED" out of the full
        // broadcast action.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    private void setAge(ManagerCase m, long ageMillis) throws Exception {
        File file = app.getFileStreamPath(m.file);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Replaces the first line with now minus the age and keeps the rest from the newline on. A
        // file with no newline makes indexOf return -1, and substring then throws.
        String aged = (System.currentTimeMillis() - ageMillis) + text.substring(text.indexOf('\n'));
        Files.write(file.toPath(), aged.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expandBuildsTheListSavesItAndLoadGivesItBack() throws Exception {
        for (ManagerCase m : MANAGERS) {
            Host host = new Host();
            listen(m);
            app.startService(expandIntent(m));
            host.await(() -> received.size() == 2);

            assertEquals(PlaylistStatus.SAVED, m.status(app));
            assertEquals("PLAYLIST_EXPANDED", action(received.get(0)));
            assertEquals(m.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("PLAYLIST_SAVED", action(received.get(1)));
            assertEquals(m.file, received.get(1).getStringExtra(EXTRA + "FILENAME"));
            Playlist expanded = m.current();
            String[] titles = app.getResources().getStringArray(m.arrays[1]);
            String[] files = app.getResources().getStringArray(m.arrays[0]);
            assertEquals(titles.length, expanded.size());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], expanded.getItem(i).title);
                assertEquals(files[i], expanded.getItem(i).location);
            }
            assertEquals(m.id, expanded.id);
            assertEquals(m.screen.getName(), expanded.className);
            assertTrue(app.getFileStreamPath(m.file).exists());
            // The service must pick up the expanded list, seen here through its size.
            assertEquals(expanded.size(), host.service(AudioService.class).getPlaylist().size());

            Intent loaded = answer(host, loadIntent(m, DAY));
            assertEquals("PLAYLIST_LOADED", action(loaded));
            assertEquals(m.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, m.status(app));
            Playlist copy = m.current();
            // LOAD reads a new object from the file, so the lists are compared track by track and
            // not by identity.
            assertNotSame(expanded, copy);
            assertEquals(expanded.size(), copy.size());
            for (int i = 0; i < copy.size(); i++) {
                assertTrue(expanded.getItem(i).sameTrackAs(copy.getItem(i)));
            }
        }
    }

    @Test
    public void loadTellsFreshStaleMissingAndDamagedFiles() throws Exception {
        for (ManagerCase m : MANAGERS) {
            Host host = new Host();
            listen(m);
            app.deleteFile(m.file);
            Intent missing = answer(host, loadIntent(m, DAY));
            assertEquals("PLAYLIST_NOT_LOADED", action(missing));
            assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, m.status(app));

            // Built straight from the arrays without expanding, then written by SAVE.
            m.setCurrent(new Playlist.PlaylistExpander(m.id, null)
                    .setTracks(app, m.arrays[0], m.arrays[1], m.arrays[2], m.arrays[3]).build());
            assertEquals("PLAYLIST_SAVED", action(answer(host, m.intent(app, "SAVE"))));
            assertEquals(PlaylistStatus.SAVED, m.status(app));

            assertEquals("PLAYLIST_LOADED", action(answer(host, loadIntent(m, DAY))));
            assertEquals(PlaylistStatus.FRESH, m.status(app));
            AudioService service = host.service(AudioService.class);
            // The service adopts the loaded object itself, so the wait compares references.
            host.await(() -> service.getPlaylist() == m.current());

            // One hour older than DAY makes the same LOAD report STALE.
            setAge(m, DAY + 3600000L);
            Intent stale = answer(host, loadIntent(m, DAY));
            assertEquals("PLAYLIST_NOT_LOADED", action(stale));
            assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.STALE, m.status(app));
            // The manager's own load intent sets no maximum age, and the test expects it to load
            // the stale file.
            Intent anyAge = m.is39 ? Audio608339_PlaylistManager.createLoadIntent(app, m.file)
                    : Audio608333_PlaylistManager.createLoadIntent(app, m.file);
            assertEquals("PLAYLIST_LOADED", action(answer(host, anyAge)));

            // A damaged body, then a header that is not a time.
            for (String text : new String[] {System.currentTimeMillis() + "\n{\"id\":", "yesterday\n{}"}) {
                try (OutputStream out = app.openFileOutput(m.file, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                Intent damaged = answer(host, loadIntent(m, DAY));
                assertEquals("PLAYLIST_NOT_LOADED", action(damaged));
                assertEquals("ERROR_LOADING", damaged.getStringExtra(EXTRA + "STATUS"));
                assertEquals(PlaylistStatus.ERROR_LOADING, m.status(app));
            }
        }
    }

    @Test
    public void cancelWhileAnExpansionWaitsEndsItAsCancelled() throws Exception {
        for (ManagerCase m : MANAGERS) {
            Host host = new Host();
            listen(m);
            app.deleteFile(m.file);
            // The manager's worker looper is read through its field. Pausing it keeps EXPAND
            // queued, so CANCEL is delivered while the expansion still waits.
            Looper worker = ReflectionHelpers.getField(host.service(m.type), "mServiceLooper");
            ShadowLooper.pauseLooper(worker);
            app.startService(expandIntent(m));
            app.startService(m.intent(app, "CANCEL"));
            // Both intents reach the service here. Only after the worker resumes and idles does
            // the queued EXPAND run, and it must find itself cancelled.
            host.run();
            ShadowLooper.unPauseLooper(worker);
            shadowOf(worker).idle();
            host.run();

            assertEquals("ERROR", action(received.get(0)));
            assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(m.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // Cancelling yields exactly one ERROR broadcast, and no file is written.
            assertEquals(1, received.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status(app));
            assertFalse(app.getFileStreamPath(m.file).exists());
        }
    }

    @Test
    public void screenShowsTheListItsManagerLoadsAndExpandsAStaleOne() throws Exception {
        // Port 0 lets the system pick a free port; the URL below reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = PlaylistStoreTest.FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        try {
            for (ManagerCase m : MANAGERS) {
                Host host = new Host();
                app.deleteFile(m.file);
                // The test expects the arrays alone not to call for expansion, so the fresh screen
                // shows their three rows.
                assertFalse(Playlist.isExpandable(app, m.arrays[3], m.arrays[0]));
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(m.screen).setup();
                Activity screen = controller.get();
                host.run();
                RecyclerView list = screen.findViewById(R.id.recycler);
                assertEquals(3, list.getAdapter().getItemCount());

                // Expands a one-entry podcast feed from the local server and saves the result.
                // Loading that file must make the screen show the two episodes, with the status
                // settling at SAVED.
                Playlist episodes = new Playlist.PlaylistExpander(m.id, null).expand(new String[] {feed},
                        new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build();
                new Playlist.PlaylistStore(episodes).writePlaylist(app, m.file);
                app.startService(loadIntent(m, DAY));
                host.await(() -> list.getAdapter().getItemCount() == 2 && m.status(app) == PlaylistStatus.SAVED);
                assertEquals("Episode 1", rowTitle(host, list, 0));
                assertEquals("Episode 2", rowTitle(host, list, 1));

                // Once the file is older than DAY, the screen is expected to rebuild from the
                // arrays and end with three rows, again SAVED.
                setAge(m, DAY + 3600000L);
                app.startService(loadIntent(m, DAY));
                host.await(() -> list.getAdapter().getItemCount() == 3 && m.status(app) == PlaylistStatus.SAVED);
                assertEquals(app.getResources().getStringArray(m.arrays[1])[0], rowTitle(host, list, 0));
                controller.pause().stop().destroy();
            }
        } finally {
            // Stopping in finally frees the port even when an assertion fails mid-loop.
            server.stop(0);
        }
    }

    private static String rowTitle(Host host, RecyclerView list, int position) {
        // Running first binds the rows, since an unbound position has no view holder.
        host.run();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }
}
