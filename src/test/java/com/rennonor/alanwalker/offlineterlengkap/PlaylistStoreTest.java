/*
 * Exercises PlaylistExpander.expand, which turns parallel arrays of locations, titles,
 * descriptions and types into items and fetches podcast feeds over HTTP, and PlaylistStore, which
 * writes a playlist to a private app file as a timestamp header line followed by a JSON body and
 * reads it back. A local HttpServer on a free port serves one fixed RSS feed at two paths; the
 * slow path holds its answer until the test releases a latch, so the cancel test can stop the
 * expander in the middle of a fetch. Store reads call readHeader with the filename before
 * readPlaylist, which takes no filename and reads the file the header call opened.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Playlist.PlaylistStore (the saved JSON file) and PlaylistExpander.expand (podcast feeds). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistStoreTest {

    /**
     * Three items: the first has an enclosure and a CDATA description that must stay raw markup;
     * the second has no enclosure and must yield no item; the third has a namespaced title that
     * must be ignored for the plain title, whose spaces must be trimmed, and no description.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>The show</title><description>About the show</description>"
            + "<item><title>Episode 1</title><description><![CDATA[First <b>one</b>]]></description>"
            + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes only</title><description>no audio</description></item>"
            + "<item><itunes:title>Not this</itunes:title><title> Episode 2 </title>"
            + "<enclosure url=\"http://127.0.0.1/e2.mp3\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * asked opens once the slow handler has received the request and release lets it answer; both
     * are one-shot, and each test gets fresh ones with its own instance.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", this::sendFeed);
        // Signals that the request arrived, then waits up to ten seconds for release before
        // sending the normal feed, so the expander is held inside the fetch.
        server.createContext("/slow.xml", exchange -> {
            asked.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the server thread; the feed is still sent.
                Thread.currentThread().interrupt();
            }
            sendFeed(exchange);
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases a still-waiting slow handler first so it is not left blocked for ten seconds,
        // then stops the server without a grace delay.
        release.countDown();
        server.stop(0);
    }

    private void sendFeed(HttpExchange exchange) throws IOException {
        byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
        // The exact byte length is sent as a fixed-length response, so the client reads the whole
        // body before the stream closes.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void write(String filename, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void podcastEntryBecomesOneUrlItemPerEpisodeWithAnEnclosure() {
        // Mixes an asset, a working feed, a feed path with no handler, which the server answers
        // with 404, and a plain url; the missing feed adds nothing and the rest keep their order.
        Playlist playlist = new Playlist.PlaylistExpander("p", null).expand(
                new String[] {"intro.ogg", url("/feed.xml"), url("/missing.xml"), "http://127.0.0.1/x.mp3"},
                new String[] {"Intro", "Feed", "Gone", "Extra"},
                new String[] {"Start", "", "", "More"},
                new String[] {"asset", "podcast", "podcast", "url"}).build();

        // Each row is location, title, description and type name; episode 2 has a null description
        // because its feed item has none, and the feed entry's own title and description do not
        // appear as an item.
        String[][] expected = {
                {"intro.ogg", "Intro", "Start", "ASSET"},
                {"http://127.0.0.1/e1.mp3", "Episode 1", "First <b>one</b>", "URL"},
                {"http://127.0.0.1/e2.mp3", "Episode 2", null, "URL"},
                {"http://127.0.0.1/x.mp3", "Extra", "More", "URL"}};
        assertEquals(expected.length, playlist.size());
        for (int i = 0; i < expected.length; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals(expected[i][0], item.location);
            assertEquals(expected[i][1], item.title);
            assertEquals(expected[i][2], item.description);
            assertEquals(expected[i][3], item.type.name());
        }
    }

    @Test
    public void cancelStopsTheExpansionBetweenEntries() throws Exception {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", null);
        // expand runs on a worker thread; the test waits until the slow feed is requested, cancels
        // while the expander reports running, then lets the response through.
        Thread worker = new Thread(() -> expander.expand(
                new String[] {"a.ogg", url("/slow.xml"), "b.ogg"}, new String[] {"A", "Feed", "B"},
                new String[] {"", "", ""}, new String[] {"asset", "podcast", "asset"}));
        worker.start();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        release.countDown();
        // A bounded join makes a hung expansion fail the test instead of blocking it.
        worker.join(10000);

        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
        // Cancellation stops between entries, so neither the feed's episodes nor b.ogg are added
        // and only item A remains.
        Playlist playlist = expander.build();
        assertEquals(1, playlist.size());
        assertEquals("A", playlist.getItem(0).title);
    }

    @Test
    public void writtenPlaylistReadsBackEqualInEveryFieldAndItem() throws IOException {
        // Every header field gets a non-default value, so a field dropped by the writer or reader
        // shows up in assertSamePlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio608339/playlist_1", "Songs");
        expander.folder = "music";
        expander.className = Audio608339.class.getName();
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.details = "details";
        expander.settings = "{\"a\":1}";
        expander.metadata = "metadata";
        expander.extras = "extras";
        // The titles array has only two entries for three locations, and the values include
        // quotes, non-ASCII characters and a newline, which the JSON body must carry through
        // unchanged; the third item is a stream.
        Playlist original = expander.expand(
                new String[] {"a.ogg", "http://127.0.0.1/b.mp3", "http://127.0.0.1:8000/live"},
                new String[] {"He said \"hi\"", "Ça «va»"},
                new String[] {"line one\nline two", "", "live"},
                new String[] {"asset", "url", "stream"}).build();
        // The current index and tags set on the first item after build must be saved as well.
        original.setCurrentIndex(2);
        AudioItem tagged = original.getItem(0);
        tagged.artist = "Artist";
        tagged.album = "Album";
        tagged.year = "2020";

        // writePlaylist stamps the header with the current time, so the stamp must fall between
        // the readings taken around the call.
        long before = System.currentTimeMillis();
        Playlist.PlaylistStore writer = new Playlist.PlaylistStore(original);
        writer.writePlaylist(app, "saved.json");
        assertTrue(writer.timestamp >= before && writer.timestamp <= System.currentTimeMillis());

        // A fresh store reads the header first and gets the same timestamp, then readPlaylist
        // parses the body into a new Playlist.
        Playlist.PlaylistStore reader = new Playlist.PlaylistStore();
        reader.readHeader(app, "saved.json");
        assertEquals(writer.timestamp, reader.timestamp);
        Playlist copy = reader.readPlaylist(app);
        assertFalse(reader.hasFailed());
        assertSamePlaylist(original, copy);

        // A playlist with only a name and no items checks that absent fields and an empty item
        // list round-trip too.
        Playlist bare = new Playlist.PlaylistExpander(null, "bare").build();
        new Playlist.PlaylistStore(bare).writePlaylist(app, "bare.json");
        reader = new Playlist.PlaylistStore();
        reader.readHeader(app, "bare.json");
        assertSamePlaylist(bare, reader.readPlaylist(app));
    }

    /**
     * Compares every header field, the current index and seven fields per item; assertNotSame
     * ensures the reader produced a separate object.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertNotSame(expected, actual);
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.folder, actual.folder);
        assertEquals(expected.className, actual.className);
        assertEquals(expected.expandMode, actual.expandMode);
        assertEquals(expected.repeatMode, actual.repeatMode);
        assertEquals(expected.shuffleMode, actual.shuffleMode);
        assertEquals(expected.details, actual.details);
        assertEquals(expected.settings, actual.settings);
        assertEquals(expected.metadata, actual.metadata);
        assertEquals(expected.extras, actual.extras);
        assertEquals(expected.getCurrentIndex(), actual.getCurrentIndex());
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            AudioItem a = expected.getItem(i);
            AudioItem b = actual.getItem(i);
            // Fields are gathered in a fixed order so a failure message names the item and field
            // position.
            String[] want = {a.title, a.artist, a.album, a.year, a.location, a.description, a.type.name()};
            String[] got = {b.title, b.artist, b.album, b.year, b.location, b.description, b.type.name()};
            for (int f = 0; f < want.length; f++) {
                assertEquals("item " + i + " field " + f, want[f], got[f]);
            }
        }
    }

    @Test
    public void damagedOrMissingFilesAreReportedAsTheCallersExpect() throws IOException {
        // A minimal valid body, used as the base for the damaged variants.
        String body = "{\"id\":\"p\",\"items\":[],\"currentIndex\":-1}";

        // A header line that is not a number makes readHeader set the failed state rather than
        // throw.
        write("header.json", "yesterday\n" + body);
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.readHeader(app, "header.json");
        assertTrue(store.hasFailed());

        // Two damaged bodies behind a valid header: truncated JSON, and a repeatMode name outside
        // the enum. The header still reads without failure, and readPlaylist must throw
        // IOException and mark the store failed.
        for (String damaged : new String[] {"{\"id\":\"p\",\"items\":[", body.replace("{", "{\"repeatMode\":\"SOMETIMES\",")}) {
            write("body.json", System.currentTimeMillis() + "\n" + damaged);
            store = new Playlist.PlaylistStore();
            store.readHeader(app, "body.json");
            assertFalse(store.hasFailed());
            try {
                store.readPlaylist(app);
                fail("damaged body read: " + damaged);
            } catch (IOException expected) {
                assertTrue(store.hasFailed());
            }
        }

        // A missing file makes readHeader throw FileNotFoundException instead of setting a state.
        try {
            new Playlist.PlaylistStore().readHeader(app, "missing.json");
            fail("missing file read");
        } catch (FileNotFoundException expected) {
            // the manager turns this into NOT_FOUND
        }

        // A store already marked CANCELLED returns from readHeader without an exception even for a
        // missing file, and stays cancelled.
        store = new Playlist.PlaylistStore();
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        store.readHeader(app, "missing.json");
        assertTrue(store.isCancelled());
    }
}
