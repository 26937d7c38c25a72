/*
 * Robolectric tests of AudioCacheMap's eviction, merging, saved form and file naming. map(size)
 * builds a map whose eviction listener records each deletion as "key path result" in deleted. put
 * sets an entry's path when a file name is given, then its pinned flag and then its status; file
 * creates an empty file at the map's path for a name.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules of the download cache's map: eviction, merging, the file form and file names. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> deleted = new ArrayList<>();

    private AudioCacheMap map(int size) {
        return new AudioCacheMap(size, (key, path, result) -> deleted.add(key + " " + path + " " + result));
    }

    private static void put(AudioCacheMap map, String key, String fileName, boolean pinned, CacheItem.CacheStatus status) {
        if (fileName.length() > 0) {
            // getPath of a bare file name resolves inside the cache directory; an empty name
            // leaves the entry with no path.
            map.setPath(key, map.getPath(fileName));
        }
        map.setFlag(key, pinned);
        map.setState(key, status);
    }

    private static File file(AudioCacheMap map, String name) throws IOException {
        File file = new File(map.getPath(name));
        // The cache directory may not exist yet, and createNewFile fails on a missing parent; it
        // also returns false for a file that already exists, which the assert turns into a
        // failure.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void evictingThePinnedEldestDeletesItsFileAndTellsTheListener() throws IOException {
        AudioCacheMap map = map(2);
        File pinned = file(map, "one.ogg");
        File loose = file(map, "two.ogg");
        put(map, "http://h/one.ogg", "one.ogg", true, CacheItem.CacheStatus.DOWNLOADED);
        put(map, "http://h/two.ogg", "two.ogg", false, CacheItem.CacheStatus.READY);
        // Reading one.ogg makes it the most recently used, so two.ogg becomes the eldest.
        map.getItem("http://h/one.ogg");
        // A third entry in a size-2 map evicts two.ogg; it is not pinned, so its file stays and
        // the listener is not called.
        map.setState("http://h/three.ogg", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.contains("http://h/two.ogg"));
        assertTrue(loose.exists());
        assertTrue(deleted.isEmpty());

        // A fourth entry now evicts one.ogg; it is pinned, so its file is deleted and the listener
        // is told with result true.
        map.setState("http://h/four.ogg", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.contains("http://h/one.ogg"));
        assertFalse(pinned.exists());
        assertEquals(1, deleted.size());
        assertEquals("http://h/one.ogg " + pinned.getPath() + " true", deleted.get(0));
        // Only the eldest entry is dropped, so the newer queued one stays.
        assertTrue(map.contains("http://h/three.ogg"));
    }

    @Test
    public void mergeKeepsPinnedEntriesTakesStatusOverNoneAndAddsMissingOnes() {
        AudioCacheMap mine = map(10);
        AudioCacheMap theirs = map(10);
        put(mine, "kept", "kept.ogg", true, CacheItem.CacheStatus.DOWNLOADED);
        put(theirs, "kept", "other.ogg", false, CacheItem.CacheStatus.ERROR);
        put(mine, "pinnedThere", "", false, CacheItem.CacheStatus.READY);
        put(theirs, "pinnedThere", "p.ogg", true, CacheItem.CacheStatus.DOWNLOADED);
        put(mine, "advanced", "", false, CacheItem.CacheStatus.NONE);
        put(theirs, "advanced", "", false, CacheItem.CacheStatus.QUEUED);
        put(mine, "blank", "b.ogg", false, CacheItem.CacheStatus.CANCELLED);
        put(theirs, "blank", "", false, CacheItem.CacheStatus.NONE);
        put(theirs, "new", "n.ogg", true, CacheItem.CacheStatus.DOWNLOADED);

        // Per entry: kept is pinned here, so it keeps its own path and status; pinnedThere is
        // pinned in theirs, so it takes their path and becomes cached; advanced goes from NONE to
        // their QUEUED; blank keeps CANCELLED over their NONE; new is added and its path maps back
        // to its key.
        mine.mergeFrom(theirs);
        assertEquals(mine.getPath("kept.ogg"), mine.getPath("kept"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, mine.getState("kept"));
        assertTrue(mine.isCached("pinnedThere"));
        assertEquals(mine.getPath("p.ogg"), mine.getPath("pinnedThere"));
        assertEquals(CacheItem.CacheStatus.QUEUED, mine.getState("advanced"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, mine.getState("blank"));
        assertTrue(mine.isCached("new"));
        assertEquals("new", mine.getKey(mine.getPath("n.ogg")));

        // A later change in theirs does not reach mine, so the merge copies entries instead of
        // sharing them.
        theirs.setState("new", CacheItem.CacheStatus.ERROR);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, mine.getState("new"));
    }

    @Test
    public void writeToAndReadFromRoundTripAndADamagedFileIsAnIoError() throws IOException {
        AudioCacheMap map = map(10);
        put(map, "http://h/a.ogg", "a.ogg", true, CacheItem.CacheStatus.DOWNLOADED);
        // setStateAt stores 1234 as the entry's value next to the PAUSED status, so the round trip
        // checks value as well.
        map.setStateAt("http://h/b.ogg", 1234, CacheItem.CacheStatus.PAUSED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);

        AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(out.toByteArray()), 10);
        for (String key : new String[] {"http://h/a.ogg", "http://h/b.ogg"}) {
            CacheItem expected = map.getItem(key);
            CacheItem actual = read.getItem(key);
            assertEquals(expected.fileName, actual.fileName);
            assertEquals(expected.pinned, actual.pinned);
            assertEquals(expected.status, actual.status);
            assertEquals(expected.value, actual.value);
        }
        assertEquals(1234, read.getItem("http://h/b.ogg").value);

        // ISO-8859-1 maps every byte to one char and back, so the replace changes only the status
        // name's bytes; readFrom must answer the unknown status with an IOException.
        String damaged = new String(out.toByteArray(), "ISO-8859-1").replace("PAUSED", "PAUSEX");
        try {
            AudioCacheMap.readFrom(new ByteArrayInputStream(damaged.getBytes("ISO-8859-1")), 10);
            fail("damaged file read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void generatePathGivesFreshNamesAndGetPathOfANonKeyIsInTheDirectory() throws IOException {
        AudioCacheMap map = map(10);
        String dir = map.getDirectory();
        // A name that is not a key resolves to directory + "/" + name.
        assertEquals(dir + "/x.ogg", map.getPath("x.ogg"));
        map.setState("http://h/nofile.ogg", CacheItem.CacheStatus.QUEUED);
        // A key with no path gives an empty string, not a path in the directory.
        assertEquals("", map.getPath("http://h/nofile.ogg"));

        String key = "http://h/music/My%20Song.mp3?x=1";
        // The name is the last path segment with the query dropped and the encoded space turned
        // into an underscore.
        assertEquals(dir + "/My_Song.mp3", map.generatePath(key));
        file(map, "My_Song.mp3");
        // A file already on disk with that name makes the next call add -1 before the extension.
        assertEquals(dir + "/My_Song-1.mp3", map.generatePath(key));
        map.setPath("http://other/My_Song.mp3", dir + "/My_Song-1.mp3");
        // A path already given to another key counts as taken as well, so the suffix moves on to
        // -2.
        assertEquals(dir + "/My_Song-2.mp3", map.generatePath(key));
        // An empty last segment falls back to the name audio.
        assertEquals(dir + "/audio", map.generatePath("http://h/"));
    }
}
