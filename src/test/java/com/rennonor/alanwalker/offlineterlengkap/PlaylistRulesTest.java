/*
 * Checks Playlist's navigation, shuffling and identity rules on a three-track playlist built from
 * the app's Audio608339 resource arrays. Every fixture goes through build, which sets repeat and
 * shuffle modes on a PlaylistExpander and then loads tracks with setTracks, so fixtures differ
 * only in modes, id, name and starting index. The tests cover how next and previous move the
 * current index for each AdvanceReason and RepeatMode, that shuffle keeps membership and the
 * current item, and how id and name decide isSameAs versus isEqualTo.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rennonor.alanwalker.offlineterlengkap.Playlist.AdvanceReason;
import com.rennonor.alanwalker.offlineterlengkap.Playlist.RepeatMode;
import com.rennonor.alanwalker.offlineterlengkap.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * The modes are set on the expander before setTracks and build, so the built playlist carries
     * them; the resource arrays are read through the Robolectric application context.
     */
    private static Playlist build(String id, String name, RepeatMode repeat, ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, name);
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.setTracks(RuntimeEnvironment.getApplication(), R.array.Audio608339_track_files,
                R.array.Audio608339_track_titles, R.array.Audio608339_track_descriptions,
                R.array.Audio608339_track_types).build();
    }

    /**
     * Always sequential, so indexes 0, 1 and 2 follow resource order and the index arithmetic in
     * the tests holds; -1 means no current track, as the empty playlist below shows.
     */
    private static Playlist at(RepeatMode repeat, int index) {
        Playlist playlist = build(null, "Audio608339/playlist_1", repeat, ShuffleMode.SEQUENTIAL);
        playlist.setCurrentIndex(index);
        return playlist;
    }

    /**
     * A set ignores order, so a shuffled playlist compares equal to the unshuffled one; this
     * relies on distinct titles, since duplicates would collapse into one entry.
     */
    private static Set<String> titles(Playlist playlist) {
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void manualMovesAlwaysMoveAndWrap() {
        // Manual moves must behave the same under every repeat mode: from -1 next goes to 0 and
        // then 1, next from the last index 2 wraps to 0, and previous from 0 wraps back to 2 and
        // then 1.
        for (RepeatMode mode : RepeatMode.values()) {
            Playlist playlist = at(mode, -1);
            assertTrue(playlist.next(AdvanceReason.MANUAL));
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
            assertTrue(playlist.next(AdvanceReason.MANUAL));
            assertEquals(mode.name(), 1, playlist.getCurrentIndex());
            playlist.setCurrentIndex(2);
            assertTrue(playlist.next(AdvanceReason.MANUAL));
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
            assertTrue(playlist.previous());
            assertEquals(mode.name(), 2, playlist.getCurrentIndex());
            assertTrue(playlist.previous());
            assertEquals(mode.name(), 1, playlist.getCurrentIndex());
        }
        // An expander with no tracks builds an empty playlist, where both moves return false and
        // the index stays -1.
        Playlist empty = new Playlist.PlaylistExpander("empty", null).build();
        assertFalse(empty.next(AdvanceReason.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void aCompletedTrackMovesByTheRepeatMode() {
        // With OFF, completing track 1 moves to 2, and completing the last track returns false and
        // keeps the index at 2 instead of wrapping.
        Playlist off = at(RepeatMode.OFF, 1);
        assertTrue(off.next(AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.next(AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK replays the finished track: next still returns true but the index stays at 2.
        Playlist one = at(RepeatMode.ONE_TRACK, 2);
        assertTrue(one.next(AdvanceReason.COMPLETED));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps from the last index 2 to 0 and then carries on normally to 1.
        Playlist all = at(RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.next(AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.next(AdvanceReason.COMPLETED));
        assertEquals(1, all.getCurrentIndex());
    }

    @Test
    public void aFailedTrackMovesOnButIsNeverRepeated() {
        // ERROR ignores ONE_TRACK so a failing track is not replayed: index 1 advances to 2, and
        // at the end next returns false as under OFF.
        Playlist one = at(RepeatMode.ONE_TRACK, 1);
        assertTrue(one.next(AdvanceReason.ERROR));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(AdvanceReason.ERROR));
        assertEquals(2, one.getCurrentIndex());

        // Under ALL_TRACKS an error on the last track still wraps to 0.
        Playlist all = at(RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.next(AdvanceReason.ERROR));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrentAndEveryTrack() {
        // Starting at index 1 gives a real current item; across twenty shuffles the same instance
        // must stay current and no title may be lost or added.
        Playlist playlist = at(RepeatMode.OFF, 1);
        Set<String> all = titles(playlist);
        AudioItem current = playlist.getCurrentItem();
        for (int i = 0; i < 20; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
            assertEquals(all, titles(playlist));
        }
        // Building with SHUFFLE keeps the same three tracks and sets no current index.
        Playlist shuffled = build(null, "Audio608339/playlist_1", RepeatMode.OFF, ShuffleMode.SHUFFLE);
        assertEquals(all, titles(shuffled));
        assertEquals(3, shuffled.size());
        assertEquals(-1, shuffled.getCurrentIndex());
        assertEquals(ShuffleMode.SHUFFLE, shuffled.shuffleMode);
    }

    @Test
    public void identityFollowsTheIdAndBuildFillsIdAndNameFromEachOther() {
        // Given only a name, the id copies it; given only an id, the name copies it; given both,
        // each is kept.
        Playlist byName = build(null, "Audio608339/playlist_1", RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        assertEquals("Audio608339/playlist_1", byName.id);
        Playlist byId = build("Audio608333/playlist_0", null, RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        assertEquals("Audio608333/playlist_0", byId.name);
        Playlist both = build("a", "n", RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        assertEquals("a", both.id);
        assertEquals("n", both.name);

        // Same id but a different name and repeat mode: isSameAs holds in both directions because
        // it follows the id, while isEqualTo fails here and holds only against the object itself.
        Playlist again = build("Audio608339/playlist_1", "other name", RepeatMode.ALL_TRACKS, ShuffleMode.SEQUENTIAL);
        assertTrue(byName.isSameAs(again));
        assertTrue(again.isSameAs(byName));
        assertFalse(byName.isEqualTo(again));
        assertTrue(byName.isEqualTo(byName));
        assertFalse(byName.isSameAs(byId));
        assertFalse(both.isSameAs(build("b", "n", RepeatMode.OFF, ShuffleMode.SEQUENTIAL)));
        // null and a default-constructed Playlist are never the same as this playlist, from either
        // side.
        assertFalse(byName.isSameAs(null));
        assertFalse(byName.isSameAs(new Playlist()));
        assertFalse(new Playlist().isSameAs(byName));
    }
}
