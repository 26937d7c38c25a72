/*
 * Robolectric tests for the track info dialog of both screens and for StreamInfoTask, run against
 * a local HttpServer whose response body and timing the tests control through the page and hold
 * fields. remoteScreen writes a playlist of one remote file, two streams and two bundled assets,
 * starts the screen and has its playlist manager load that list. select picks track info from a
 * row's context menu and returns the progress dialog; trackInfo then waits for the info dialog
 * that replaces it. File tags come from ShadowMediaMetadataRetriever entries registered per
 * DataSource through tag. stopServer releases any held request and clears both managers' current
 * playlists, so nothing carries over into the next test.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * page is the body served, and null means a 404. When hold is set, the handler waits on it for
     * up to ten seconds before answering. Both fields are volatile because the server's pool
     * threads read them while the test thread writes them.
     */
    private HttpServer server;
    private volatile String page;
    private volatile CountDownLatch hold;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port; base() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path has a handler; the status page asserted in the stream tests is served
        // from here.
        server.createContext("/7.html", exchange -> {
            CountDownLatch latch = hold;
            try {
                if (latch != null) {
                    // The wait is bounded so a test that never counts down cannot park the handler
                    // thread forever; on timeout the response is sent anyway.
                    latch.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String body = page;
            // A null page gives a 404 with no body. In sendResponseHeaders, -1 means no body while
            // 0 would mean chunked, so an empty page is also sent as -1.
            byte[] bytes = (body != null) ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.sendResponseHeaders((body != null) ? 200 : 404, (bytes.length > 0) ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        // A cached pool, so a request held on the latch does not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Releases a still-held latch so a handler thread parked on it returns before the server
        // stops.
        CountDownLatch latch = hold;
        if (latch != null) {
            latch.countDown();
        }
        server.stop(0);
        // The managers keep their current playlist in static state, so a list loaded in one test
        // would otherwise show up in the next test's screens.
        Audio608339_PlaylistManager.setCurrentPlaylist(null);
        Audio608333_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void successiveRequestsOnOneScreenEachShowTheirOwnTrack() throws Exception {
        Host host = new Host();
        // Turns an asset file descriptor into a data source keyed by its offset, so the metadata
        // registered below for each bundled track matches the source created for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The seven comma-separated fields feed the text asserted below: 12 listeners, 40 peak,
        // 100 max, 9 unique, 128 kbps, and the song title. With 1 in the second field, the text
        // reports that the stream is online.
        page = "<html><body>12,1,40,100,9,128,Some Artist - Some Song</body></html>";
        for (Class<? extends Activity> type : screens()) {
            for (int track = 1; track <= 2; track++) {
                AssetFileDescriptor afd = host.app.getAssets().openFd("music/" + asset(type, track));
                tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        "Artist " + track, "Album " + track, "199" + track);
                afd.close();
            }
            Activity activity = remoteScreen(host, type);
            for (int track = 1; track <= 2; track++) {
                // Rows 3 and 4 are the bundled tracks. Asking for them one after another checks
                // that each dialog shows its own tags and not those of an earlier request.
                assertInfo(trackInfo(host, activity, 2 + track), "Track " + track, "Artist " + track, "Album " + track,
                        "199" + track, null, "Tone " + track);
            }
            // The stream's title joins the playlist title and the song from the status line with a
            // blank line between them; the artist, album and year fields stay hidden.
            assertInfo(trackInfo(host, activity, 1), "Live\n\nSome Artist - Some Song", null, null, null,
                    "Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                    "A live stream");
        }
    }

    @Test
    public void remoteFileTrackShowsItsTagsOnBothScreens() throws Exception {
        Host host = new Host();
        // The remote file is tagged under its url, matching the data source built from that url.
        tag(DataSource.toDataSource(base() + "/song.mp3"), "Remote Artist", "Remote Album", "2001");
        for (Class<? extends Activity> type : screens()) {
            Activity activity = remoteScreen(host, type);
            assertInfo(trackInfo(host, activity, 0), "Remote song", "Remote Artist", "Remote Album", "2001",
                    null, "A remote file");
        }
    }

    @Test
    public void streamWhosePageCannotBeReadShowsTitleAndDescriptionOnly() throws Exception {
        Host host = new Host();
        // With page null every status request gets a 404, and row 2 points at a closed port; both
        // rows must fall back to showing only the title and description.
        page = null;
        for (Class<? extends Activity> type : screens()) {
            for (int row = 1; row <= 2; row++) {
                assertInfo(trackInfo(host, remoteScreen(host, type), row), (row == 1) ? "Live" : "Gone",
                        null, null, null, null, (row == 1) ? "A live stream" : "An unreachable stream");
            }
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        Host host = new Host();
        page = "<html><body>12,1,40,100,9,128,Some Artist - Some Song</body></html>";
        for (Class<? extends Activity> type : screens()) {
            // Holding the request keeps the fetch running while the progress dialog is cancelled.
            CountDownLatch latch = new CountDownLatch(1);
            hold = latch;
            Activity activity = remoteScreen(host, type);
            Dialog progress = select(host, activity, 1);
            // Each screen keeps its running fetch in a field of a different name; it is read here
            // to watch the task's state.
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) ((activity instanceof Audio608339)
                    ? ((Audio608339) activity).metadataTask : ((Audio608333) activity).pendingTask);
            assertNotNull(task);
            progress.cancel();
            host.run();
            assertTrue(task.isCancelled());
            assertFalse(progress.isShowing());
            // The server is released only after the cancel, and then the test waits for the task
            // to finish. The latest dialog must still be the progress dialog, so a cancelled fetch
            // must never open an info dialog.
            latch.countDown();
            host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            host.run();
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void statusLineKeepsCommasInTheSongTitleAndAnythingElseIsEmpty() throws Exception {
        Host host = new Host();
        String live = base() + "/live";
        // The song title is everything after the sixth comma, so its own commas are kept; the
        // other fields give 3 listeners, 2 unique and a bitrate of 64.
        page = "<html><body>3,1,5,50,2,64,Artist, The - Song, Part 1</body></html>";
        LoadResult result = load(host, live);
        assertEquals("Artist, The - Song, Part 1", result.getStreamName());
        assertEquals(3, result.currentListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        // A page without a status line, a non-numeric bitrate field and a refused connection must
        // all return the one shared empty result, which is compared by identity.
        page = "<html><head><title>Administrator</title></head><body><h1>Status</h1></body></html>";
        assertSame(LoadResult.empty(), load(host, live));
        page = "<html><body>3,1,5,50,2,fast,Song</body></html>";
        assertSame(LoadResult.empty(), load(host, live));
        assertSame(LoadResult.empty(), load(host, closedLocation()));
    }

    private List<Class<? extends Activity>> screens() {
        List<Class<? extends Activity>> screens = new ArrayList<>();
        screens.add(Audio608339.class);
        screens.add(Audio608333.class);
        return screens;
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String closedLocation() throws Exception {
        // Binds a free loopback port and releases it on return, so the url points at a port with
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/live";
        }
    }

    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The file name of a screen's bundled track in the asset folder "music". */
    private static String asset(Class<? extends Activity> type, int track) {
        // For example, track 1 of Audio608339 is audio608339_track1.ogg.
        return type.getSimpleName().toLowerCase() + "_track" + track + ".ogg";
    }

    /** Starts a screen and has its playlist manager load a saved list of a url, two stream and two asset tracks. */
    private Activity remoteScreen(Host host, Class<? extends Activity> type) throws Exception {
        // Five rows in order: the url at 0, the streams at 1 and 2 (the second on a closed port),
        // and the assets at 3 and 4. The four parallel arrays hold locations, titles, descriptions
        // and kinds.
        Playlist playlist = new Playlist.PlaylistExpander("remote", "remote").expand(
                new String[] {base() + "/song.mp3", base() + "/live", closedLocation(),
                        asset(type, 1), asset(type, 2)},
                new String[] {"Remote song", "Live", "Gone", "Track 1", "Track 2"},
                new String[] {"A remote file", "A live stream", "An unreachable stream", "Tone 1", "Tone 2"},
                new String[] {"url", "stream", "stream", "asset", "asset"}).build();
        // The file name is per screen class and matches the file that screen's playlist manager is
        // asked to load.
        String file = type.getSimpleName() + "_playlist.json";
        new Playlist.PlaylistStore(playlist).writePlaylist(host.app, file);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.app.startService((type == Audio608339.class)
                ? Audio608339_PlaylistManager.createLoadIntent(host.app, file)
                : Audio608333_PlaylistManager.createLoadIntent(host.app, file));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The screen first shows its bundled list, so row 0 becoming remote signals that the
        // loaded playlist has replaced it.
        host.await(() -> ((PlaylistAdapter) list.getAdapter()).getItem(0).isRemote());
        return activity;
    }

    /** Picks "track info" from the row's context menu and returns the progress dialog it shows. */
    private Dialog select(Host host, Activity activity, int row) throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The view holder is null for rows that are not laid out, so the test scrolls and waits
        // before reading it.
        list.scrollToPosition(row);
        host.await(() -> list.findViewHolderForAdapterPosition(row) != null);
        View view = list.findViewHolderForAdapterPosition(row).itemView;
        List<MenuItem> items = new ArrayList<>();
        // A dynamic proxy stands in for ContextMenu. Only the four-argument add of group, item,
        // order and title resource is recorded, as a RoboMenuItem. Methods that return ContextMenu
        // return the proxy for chaining, and every other call returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && (args != null) && (args.length == 4)) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        item.setTitle(activity.getString((Integer) args[3]));
                        items.add(item);
                        return item;
                    }
                    return (method.getReturnType() == ContextMenu.class) ? proxy : null;
                });
        // Calls the row's context menu listener directly instead of long-clicking, then hands the
        // chosen item to the activity as the framework would.
        shadowOf(view).getOnCreateContextMenuListener().onCreateContextMenu(menu, view, null);
        String title = activity.getString(R.string.audio_context_menu_track_info);
        MenuItem item = items.stream().filter(i -> title.contentEquals(i.getTitle())).findFirst().get();
        assertTrue(activity.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The fetch must show a ProgressDialog that is still showing on return, so callers can
        // cancel it or wait for it to close.
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return progress;
    }

    /** Asks for a row's track info and returns the info dialog, once the progress dialog is closed. */
    private Dialog trackInfo(Host host, Activity activity, int row) throws Exception {
        Dialog progress = select(host, activity, row);
        // Waits for a showing appcompat AlertDialog, the info dialog, then checks that the
        // progress dialog was dismissed along the way.
        host.await(() -> (ShadowDialog.getLatestDialog() instanceof AlertDialog) && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(progress.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static LoadResult load(Host host, String location) throws Exception {
        AtomicReference<LoadResult> got = new AtomicReference<>();
        // Runs the task on its own and waits until its callback delivers a result, which is
        // returned as is.
        new StreamInfoTask(got::set).execute(location);
        host.await(() -> got.get() != null);
        return got.get();
    }

    private static void assertInfo(Dialog info, String title, String artist, String album, String year,
            String shoutcast, String description) {
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // A null expected text means the field must be GONE; otherwise it must be visible and show
        // that text. The index in the failure message follows this array, from 0 for the artist to
        // 4 for the description.
        int[] ids = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        String[] texts = {artist, album, year, shoutcast, description};
        for (int i = 0; i < ids.length; i++) {
            TextView view = info.findViewById(ids[i]);
            assertEquals("field " + i, (texts[i] != null) ? View.VISIBLE : View.GONE, view.getVisibility());
            if (texts[i] != null) {
                assertEquals(texts[i], view.getText().toString());
            }
        }
    }
}
