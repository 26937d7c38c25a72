/*
 * Drives the two screens through a fresh Host per test and checks what the service, the controls
 * and the list rows show. The players list records every MediaPlayer that Robolectric creates, so
 * a test can tell whether an action reused a player or made a new one. The helpers share a rule:
 * every action is followed by host.run(), so started intents reach their services before anything
 * is checked. Tracks last one second unless lengthOfEveryTrack changes that. advance() then moves
 * the main looper's clock so that progress updates and track endings happen in order.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Every test that loops over the screens visits Audio608339 first, then Audio608333.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio608339.class, Audio608333.class);

    private Host host;
    /**
     * Filled by the create listener installed in setUp; tests compare its size before and after an
     * action.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static void lengthOfEveryTrack(int millis) {
        // This replaces the Host's one-second provider, so it must come before the players it
        // should affect are created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private Activity start(Class<? extends Activity> type, Intent intent) {
        // After setup, run() delivers the service intents the screen started while it was being
        // created.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run();
        return activity;
    }

    private Activity start(Class<? extends Activity> type) {
        return start(type, new Intent());
    }

    /** The state an earlier screen leaves behind while its playlist manager is still loading. */
    private Intent listStillLoading(Intent intent) {
        // commit() writes synchronously, so the activity built right after this reads STATUS as
        // LOADING.
        host.app.getSharedPreferences("com.rennonor.alanwalker.offlineterlengkap.Audio608339.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        return intent;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void play(Activity activity, int row) throws Exception {
        host.tapRow(activity.findViewById(R.id.recycler), row);
        // Tapping only asks for playback; the service reports playing later, so the helper waits
        // for that.
        host.await(service()::isPlaying);
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(Activity activity, int id) {
        // The item is built from the id alone, so the activity's handler is called without
        // inflating a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void advance(long millis) {
        // idleFor moves the looper clock forward and runs every task that falls due, such as
        // progress ticks and track completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The 20 ms advance lets the list rebind rows after a state change, and it also moves the
        // playback clock.
        advance(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void assertPosition(Activity activity, int millis, String time) {
        int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
        // Accepts progress from millis up to, but not including, millis plus 200; for example, a
        // check at 2000 passes for 2000 through 2199.
        assertTrue(progress + " for " + millis, progress >= millis && progress < millis + 200);
        assertEquals(time, text(activity, R.id.time_current));
    }

    private int index() {
        return service().getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePosition() throws Exception {
        // 90000 ms is shown as "1:30" and becomes the seek bar's maximum.
        lengthOfEveryTrack(90000);
        for (Class<? extends Activity> type : SCREENS) {
            Activity activity = start(type);
            play(activity, 1);
            // The service's playlist carries the class name of the screen that owns it.
            assertEquals(type.getName(), service().getPlaylist().className);
            assertEquals(1, index());
            assertEquals("Track 2", text(activity, R.id.track_title));
            assertEquals("1:30", text(activity, R.id.time_total));
            assertEquals(View.GONE, visibility(activity, R.id.play));
            assertEquals(View.VISIBLE, visibility(activity, R.id.pause));

            // Two seconds later the bar and the label must show 2000 ms ("0:02"); only the playing
            // row is activated and shows its state icon.
            advance(2000);
            SeekBar bar = activity.findViewById(R.id.seekbar);
            assertEquals(90000, bar.getMax());
            assertPosition(activity, 2000, "0:02");
            assertTrue(row(activity, 1).isActivated());
            assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.row_state).getVisibility());
            assertFalse(row(activity, 0).isActivated());
            assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.row_state).getVisibility());
        }
    }

    @Test
    public void playPauseAndStopButtonsAndTheStopMenuItem() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            Activity activity = start(type);
            play(activity, 0);
            // Resuming after a pause must reuse this player, so the count taken here must not
            // change.
            int created = players.size();

            click(activity, R.id.pause);
            assertTrue(service().isPaused());
            assertEquals(View.VISIBLE, visibility(activity, R.id.play));
            assertEquals(View.GONE, visibility(activity, R.id.pause));
            // A paused row keeps its state icon; only stopping hides it.
            assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.row_state).getVisibility());

            click(activity, R.id.play);
            assertTrue(service().isPlaying());
            assertEquals(created, players.size());
            assertEquals(View.GONE, visibility(activity, R.id.play));

            click(activity, R.id.stop);
            assertTrue(service().isStopped());
            assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, visibility(activity, R.id.play));
            assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.row_state).getVisibility());

            play(activity, 2);
            // The Stop menu item must have the same effect as the stop button.
            menu(activity, R.id.stop);
            assertTrue(service().isStopped());
            assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        }
    }

    @Test
    public void previousAndNextMoveTheServiceOrOnlyTheOtherListsCursor() throws Exception {
        Activity playing = start(Audio608339.class);
        play(playing, 0);
        // Next moves from row 0 to row 1. The two Previous clicks then go from 1 to 0 and wrap
        // from 0 to the last row, 2.
        click(playing, R.id.next);
        host.await(service()::isPlaying);
        assertEquals(1, index());
        assertEquals("Track 2", text(playing, R.id.track_title));
        click(playing, R.id.prev);
        click(playing, R.id.prev);
        host.await(service()::isPlaying);
        assertEquals(2, index());
        assertEquals("Track 3", service().getNowPlaying());

        // The second screen does not own the playing list, so its Next and Previous only move its
        // own activated row. The test expects Next to land on row 0 and Previous to wrap to row 2,
        // while the service stays on Audio608339's row 2 and keeps playing.
        Activity other = start(Audio608333.class);
        click(other, R.id.next);
        assertTrue(row(other, 0).isActivated());
        click(other, R.id.prev);
        assertTrue(row(other, 2).isActivated());
        assertFalse(row(other, 0).isActivated());
        assertEquals(Audio608339.class.getName(), service().getPlaylist().className);
        assertEquals(2, index());
        assertTrue(service().isPlaying());
    }

    @Test
    public void previousAndNextWithoutAPlaylistSaySo() {
        // With the manager still LOADING the screen has no playlist, so each button shows the
        // error toast (two in all) and nothing starts.
        Activity activity = start(Audio608339.class, listStillLoading(new Intent()));
        String none = activity.getString(R.string.error_no_playlist);
        click(activity, R.id.next);
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        click(activity, R.id.prev);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(none, ShadowToast.getTextOfLatestToast());
        assertTrue(service().isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        lengthOfEveryTrack(90000);
        Activity activity = start(Audio608339.class);
        play(activity, 0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // A drag is replayed by hand: only the value present when tracking stops (30000) has to
        // reach the service, and 20000 never does.
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, 20000, true);
        listener.onProgressChanged(bar, 30000, true);
        listener.onStopTrackingTouch(bar);
        host.run();
        assertPosition(activity, 30000, "0:30");
        assertEquals(30000, service().getPosition());
        // One more second must move the bar past 30000 but no further than 31000, with the label
        // still in the "0:3x" range.
        advance(1000);
        assertTrue(bar.getProgress() > 30000 && bar.getProgress() <= 31000);
        assertTrue(text(activity, R.id.time_current).startsWith("0:3"));
    }

    @Test
    public void aFinishedTrackMovesOnByTheRepeatAndShuffleModes() throws Exception {
        // With the default one-second tracks and repeat off, each advance(1000) ends a track: 0 to
        // 1, 1 to 2, and after the last one the service stops.
        Activity activity = start(Audio608339.class);
        play(activity, 0);
        advance(1000);
        assertEquals(1, index());
        assertTrue(service().isPlaying());
        assertEquals("Track 2", text(activity, R.id.track_title));
        advance(1000);
        assertEquals(2, index());
        advance(1000);
        assertTrue(service().isStopped());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));

        // Repeat single replays row 1 on a new player, so the count grows by exactly one while the
        // index stays at 1.
        menu(activity, R.id.repeat_mode_single);
        play(activity, 1);
        int created = players.size();
        advance(1000);
        assertEquals(1, index());
        assertTrue(service().isPlaying());
        assertEquals(created + 1, players.size());

        // Repeat all moves from row 1 to row 2, then wraps from row 2 to row 0 and keeps playing.
        menu(activity, R.id.repeat_mode_all);
        advance(1000);
        assertEquals(2, index());
        advance(1000);
        assertEquals(0, index());
        assertTrue(service().isPlaying());

        menu(activity, R.id.repeat_mode_off);
        // With shuffle on, the test expects list row i to show the title of the i-th track played.
        // With repeat off, the third ending stops the service.
        menu(activity, R.id.shuffle_mode_on);
        play(activity, 0);
        for (int i = 1; i < 3; i++) {
            advance(1000);
            assertEquals(text(row(activity, i), R.id.row_title), service().getNowPlaying());
        }
        advance(1000);
        assertTrue(service().isStopped());
    }

    @Test
    public void failedTracksAreSkippedUntilTheWholeListHasFailed() throws Exception {
        Activity activity = start(Audio608339.class);
        play(activity, 0);
        // Firing the error listener on the newest player makes the service skip to row 1 and keep
        // playing.
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run();
        assertEquals(1, index());
        assertTrue(service().isPlaying());
        assertEquals("Track 2", text(activity, R.id.track_title));

        menu(activity, R.id.repeat_mode_all);
        // From here new players get no media info, and the test expects each of them to fail.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        int created = players.size();
        // Under repeat all, Next tries rows 2, 0 and 1 in turn. That makes three failed players,
        // and the title names the last one tried, Track 2.
        click(activity, R.id.next);
        assertEquals(created + 3, players.size());
        assertTrue(service().isStopped());
        assertEquals("Unable to play Track 2", text(activity, R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, new Intent().putExtra("AutoPlayTrack", 2)).setup();
            host.await(service()::isPlaying);
            assertEquals(type.getName(), service().getPlaylist().className);
            assertEquals(2, index());
            assertEquals("Track 3", text(controller.get(), R.id.track_title));

            click(controller.get(), R.id.pause);
            // The recreated screen still carries the extra, yet the test expects the paused
            // service to stay paused.
            controller.recreate();
            host.run();
            assertTrue(service().isPaused());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void autoPlayTrackWaitsForAListThatArrivesAfterTheServiceIsBound() throws Exception {
        // The screen's list is still loading, so the autoplay request must wait. Starting the LOAD
        // below delivers the list, and only then does row 1 play.
        Activity activity = start(Audio608339.class, listStillLoading(new Intent().putExtra("AutoPlayTrack", 1)));
        assertTrue(service().isStopped());
        host.app.startService(Audio608339_PlaylistManager.createLoadIntent(host.app, "Audio608339_playlist.json"));
        host.await(service()::isPlaying);
        assertEquals(1, index());
        assertEquals("Track 2", text(activity, R.id.track_title));
    }

    @Test
    public void theNotificationShowsTheTrackAndOpensTheOwningScreen() throws Exception {
        Intent open = null;
        for (Class<? extends Activity> type : SCREENS) {
            play(start(type), 1);
            // The service's last foreground notification must carry the playing title as its text.
            Notification notification = shadowOf(service()).getLastForegroundNotification();
            assertEquals("Track 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // open is overwritten on each pass, so after the loop it is the Audio608333 intent;
            // each pass checks that the intent names its own screen and sets fromNotification.
            open = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(type.getName(), open.getComponent().getClassName());
            assertTrue(open.getBooleanExtra("fromNotification", false));
        }

        // Opening the screen with that intent must show the playing track, with the pause button
        // visible.
        Activity opened = start(Audio608333.class, open);
        assertEquals("Track 2", text(opened, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(opened, R.id.pause));

        click(opened, R.id.pause);
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service()).isForegroundStopped());
    }
}
