/*
 * End-to-end Robolectric tests of AudioCacheService and its hand-off to AudioService, against an
 * HttpServer on a free loopback port running on a cached thread pool. Tests start services through
 * host and wait on conditions with host.await, while recorder collects every AudioCache broadcast
 * in events; event and await pick out the latest broadcast of an action about a key. setUp fills
 * BODY, starts the server and registers the recorder; tearDown unregisters it, destroys the
 * services and then stops the server and its threads.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The download cache, and download then play, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix on which every action, extra and broadcast name below is built.
     */
    private static final String P = "com.rennonor.alanwalker.offlineterlengkap.";
    /**
     * Filled in setUp with i * 7 cut to a byte, so assertArrayEquals catches any byte a download
     * gets wrong.
     */
    private static final byte[] BODY = new byte[5000];

    private Host host;
    private HttpServer server;
    private ExecutorService executor;
    /**
     * Counts every request the server sees, so a cache hit or an offline download can be shown to
     * make none.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7);
        }
        host = new Host();
        executor = Executors.newCachedThreadPool();
        // Port 0 takes any free port, which url() reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // A filter must hold every category an intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
        host.destroyServices();
        server.stop(0);
        executor.shutdownNow();
    }

    /** /ok/ serves audio, /html/ a web page, /missing/ a 404, /slow/ audio in slow chunks. */
    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        // "/ok/a1.ogg".split("/") gives "", "ok", "a1.ogg", so index 1 picks the behaviour.
        String kind = exchange.getRequestURI().getPath().split("/")[1];
        try (OutputStream out = exchange.getResponseBody()) {
            if (kind.equals("missing")) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", kind.equals("html") ? "text/html; charset=utf-8" : "audio/ogg");
            // The slow case sends 60 copies of BODY, 300000 bytes, pausing 100 ms after each, so
            // about 6 seconds: long enough to catch DOWNLOADING and cancel.
            int chunks = kind.equals("slow") ? 60 : 1;
            // The full length is declared up front, so the client sees a fixed Content-Length even
            // for the slow case.
            exchange.sendResponseHeaders(200, (long) BODY.length * chunks);
            for (int i = 0; i < chunks; i++) {
                out.write(BODY);
                out.flush();
                if (chunks > 1) {
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private String url(String kind, String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + kind + "/" + name + ".ogg";
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra." + extra, value);
        host.app.startService(intent);
        // host.run after each start lets the service act on the intent before the test goes on.
        host.run();
    }

    /** As Audio608339 sends it from its context menu. */
    private void download(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        if (autoplay != null) {
            // AUTOPLAY tells whether to play afterwards; the PendingIntent to fire is attached
            // only when one is given.
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        host.app.startService(intent);
        host.run();
    }

    /** The PLAY PendingIntent as Audio608339 builds it for "play after download". */
    private PendingIntent playIntent(String playlistId, int index) {
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", playlistId);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio608339_PlaylistManager.getActionPrefix());
        Intent load = Audio608339_PlaylistManager.createLoadIntent(host.app, "Audio608339_playlist.json");
        // The load intent lets AudioService read the playlist saved as Audio608339_playlist.json
        // when it holds none, as the second test relies on; a fresh request code keeps Android
        // from reusing an earlier matching PendingIntent, which with flags 0 would keep its old
        // extras.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.nextCode(), load, 0));
        return PendingIntent.getService(host.app, RequestCodes.nextCode(), play, 0);
    }

    private Playlist playlist(String id, String... locations) {
        String[] types = new String[locations.length];
        // Every location is given the type url.
        java.util.Arrays.fill(types, "url");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        expander.className = Audio608339.class.getName();
        return expander.expand(locations, locations, new String[0], types).build();
    }

    /** The recorded broadcasts of that action about key (their FROM_URI, FILE or FILENAME). */
    private List<Intent> events(String action, String key) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : events) {
            // Broadcasts name their subject in FROM_URI, FILE or FILENAME depending on the action,
            // so any of the three may match the key.
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(P + "extra.FILE"))
                    || key.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent event(String action, String key) {
        List<Intent> found = events(action, key);
        // The latest match wins, so a repeated broadcast for a key replaces the earlier one.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private Intent await(String action, String key) throws Exception {
        // Blocks until a matching broadcast has been recorded, then returns it.
        host.await(() -> event(action, key) != null);
        return event(action, key);
    }

    private void assertNoForeground() {
        // After the work ends neither the service's foreground notification nor the download
        // notification may remain.
        assertNull(shadowOf(cache()).getLastForegroundNotification());
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadStoresTheTrackInTheCacheAndFiresItsAutoplayIntent() throws Exception {
        AudioService player = host.service(AudioService.class);
        Playlist list = playlist("cache/a", url("ok", "a1"), url("ok", "a2"));
        // The player already holds the playlist, so PLAY only has to pick index 1.
        player.setPlaylist(list);
        String uri = list.getLocation(1);
        download(uri, playIntent(list.id, 1));
        // TO_PATH of the DOWNLOADED broadcast names the file that was written.
        File file = new File(await("DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(cache().getCacheDirectory()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getCacheItem(uri).status);
        assertTrue(cache().isCachedFile(uri));
        assertEquals(file.getPath(), cache().getCachePath(uri));
        assertNoForeground();
        // The autoplay intent fires PLAY for index 1 once the file is in place.
        host.await(player::isPlaying);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(uri, player.getCurrentItem().location);
    }

    @Test
    public void downloadThenPlayLoadsTheSavedPlaylistAndPlaysTheTrack() throws Exception {
        AudioService player = host.service(AudioService.class);
        Playlist list = playlist("Audio608339/playlist_1", url("ok", "b1"), url("ok", "b2"));
        Audio608339_PlaylistManager.setCurrentPlaylist(list);
        Intent save = new Intent(P + "Audio608339.PlaylistManager.action.SAVE", null, host.app, Audio608339_PlaylistManager.class);
        save.putExtra(P + "PlaylistManager.extra.FILENAME", "Audio608339_playlist.json");
        host.app.startService(save);
        // Waits until the playlist file is written, because PLAY will have to read it back.
        host.await(() -> Audio608339_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        // The player holds no playlist, so PLAY must load the saved one through
        // PLAYLIST_LOAD_INTENT.
        assertNull(player.getPlaylist());

        download(list.getLocation(1), playIntent(list.id, 1));
        host.await(player::isPlaying);
        assertEquals(list.id, player.getPlaylist().id);
        // A different object with the same id shows the playlist was read from the file.
        assertNotSame(list, player.getPlaylist());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals(list.getLocation(1), player.getCurrentItem().location);
    }

    @Test
    public void secondDownloadIsAlreadyInCacheAndDeleteWorksOffline() throws Exception {
        String uri = url("ok", "c1");
        download(uri, null);
        String path = await("DOWNLOADED", uri).getStringExtra(P + "extra.TO_PATH");
        download(uri, null);
        // The second download is answered from the cache with the same path.
        assertEquals(path, await("ALREADY_IN_CACHE", uri).getStringExtra(P + "extra.TO_PATH"));
        // Still only one request: the cache hit did not go to the server.
        assertEquals(1, requests.get());
        assertNoForeground();

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String other = url("ok", "c2");
        download(other, null);
        // Offline, the new download neither adds an entry nor reaches the server.
        assertFalse(cache().hasItem(other));
        assertEquals(1, requests.get());
        assertNoForeground();

        // DELETE needs no network and removes the file that was downloaded earlier.
        send("DELETE", "FROM_URI", uri);
        assertEquals(path, await("DELETED", uri).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCachedFile(uri));
        assertNoForeground();
    }

    @Test
    public void refusedPagesAndHttpErrorsEndInErrorWithTheirMessage() throws Exception {
        // Each case pairs a path with text its error message must contain: an HTML page is refused
        // by content type, a missing file by its 404.
        String[][] cases = {{"html", "text/html"}, {"missing", "404"}};
        for (String[] c : cases) {
            String uri = url(c[0], "d");
            download(uri, null);
            String message = await("ERROR", uri).getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            assertEquals(CacheItem.CacheStatus.ERROR, cache().getCacheItem(uri).status);
            assertFalse(cache().isCachedFile(uri));
            // No partial file may be left at the entry's path.
            assertFalse(new File(cache().getCachePath(uri)).exists());
            assertNoForeground();
        }
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String uri = url("slow", "e");
        download(uri, null);
        // The slow server keeps the download running long enough to cancel it in the middle.
        host.await(() -> cache().getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        cache().cancelDownload(uri);
        host.await(() -> cache().getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertNull(event("DOWNLOADED", uri));
        assertFalse(cache().isCachedFile(uri));
        assertFalse(new File(cache().getCachePath(uri)).exists());
        assertNoForeground();
    }

    @Test
    public void saveAndLoadCacheBringTheMapBackAndMergeFoldsAnotherFileIn() throws Exception {
        // A name built from nanoTime keeps files from earlier runs from getting in the way.
        String first = "cache-" + System.nanoTime() + ".dat";
        String second = "other-" + first;
        cache().setCurrentFile(first);
        String uri = url("ok", "f");
        download(uri, null);
        await("DOWNLOADED", uri);
        await("ERROR", "");
        await("SAVED", first);
        // A null FILENAME saves to the current file, giving a second SAVED of first.
        send("SAVE_CACHE", "FILENAME", null);
        host.await(() -> events("SAVED", first).size() == 2);
        assertTrue(host.app.getFileStreamPath(first).exists());

        // A change made while the saver writes is still unsaved for a save only-if-changed.
        Looper saver = ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper");
        ShadowLooper.pauseLooper(saver);
        send("SAVE_CACHE", "FILENAME", null);
        ShadowLooper.unPauseLooper(saver);
        shadowOf(saver).idle();
        // The pause lets the change below land at a later clock time than the save that just ran.
        Thread.sleep(2);
        cache().setItemState(uri, CacheItem.CacheStatus.DOWNLOADED);
        events.clear();
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // The change made after that save still counts as unsaved, so the only-if-changed save
        // runs and two SAVED broadcasts for first arrive.
        host.await(() -> events("SAVED", first).size() == 2);

        cache().setItemFlag(uri, false);
        cache().setItemState(uri, CacheItem.CacheStatus.NONE);
        // The entry is altered after the save, then loading first must bring back the saved flag
        // and DOWNLOADED status.
        send("LOAD_CACHE", "FILENAME", first);
        await("LOADED", first);
        assertTrue(cache().isCachedFile(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getCacheItem(uri).status);

        events.clear();
        cache().setCurrentFile(second);
        // Switching to second saves first, and the map for second starts without the entry.
        await("SAVED", first);
        assertFalse(cache().hasItem(uri));
        // Merging first folds its entry back in, and the merged file is then deleted, as the wait
        // below shows.
        cache().mergeCache(first);
        await("LOADED", first);
        assertTrue(cache().isCachedFile(uri));
        host.await(() -> !host.app.getFileStreamPath(first).exists());

        // A load still running when the file is switched does not block later loads of its file.
        String third = "third-" + first;
        send("SAVE_CACHE", "FILENAME", third);
        // Saving to third and to second creates both files for the load checks that follow.
        send("SAVE_CACHE", "FILENAME", second);
        await("SAVED", second);
        Looper loader = ReflectionHelpers.getField(host.service(AudioCacheLoader.class), "mServiceLooper");
        ShadowLooper.pauseLooper(loader);
        // The load of second is queued while the loader is held, and the current file switches to
        // third before it runs.
        send("LOAD_CACHE", "FILENAME", second);
        cache().setCurrentFile(third);
        ShadowLooper.unPauseLooper(loader);
        shadowOf(loader).idle();
        host.run();
        cache().setCurrentFile(second);
        events.clear();
        send("LOAD_CACHE", "FILENAME", second);
        // After switching back to second, a fresh load of it must still report LOADED even though
        // the earlier load finished after a switch.
        await("LOADED", second);
    }
}
