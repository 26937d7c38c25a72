/*
 * Robolectric tests that drive the two audio screens listed in SCREENS the way a user would. The
 * start, tap, select and contextItem helpers each perform one action and then call the shared
 * Host's run step. Only after that do the assertions read views, menus, toasts, started intents or
 * the preferences file the modes are stored in. Each test runs the same expectations once per
 * screen class, so both screens must behave alike. The PLAYLIST_MODE and REPEAT_MODE preference
 * values are checked as the stored form of the shuffle and repeat modes. Every non-static helper
 * reads host, so a test must assign it before its first start call.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Every test repeats its body for each class here, so an expectation only passes if it holds
     * for both screens.
     */
    private static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.asList(Audio608333.class, Audio608339.class);
    /**
     * Titles of the bundled list in unshuffled order; a shuffled order is detected as any list of
     * titles that differs from this one.
     */
    private static final List<String> IN_ORDER = Arrays.asList("Track 1", "Track 2", "Track 3");

    /**
     * Shared by the helpers; tests that need a clean state per screen or per restart assign a new
     * Host inside their loops instead of once at the top.
     */
    private Host host;

    /**
     * setup takes the activity through create, start, resume and visible; running the Host
     * afterwards means work the screen began while starting has been handled before the caller
     * inspects it.
     */
    private ActivityController<? extends AndromoActivity> start(Class<? extends AndromoActivity> type) {
        ActivityController<? extends AndromoActivity> controller = Robolectric.buildActivity(type).setup();
        host.run();
        return controller;
    }

    /**
     * Tests read this file directly to check what a mode change persisted, and clear it so a
     * screen starts from the default modes rather than from what an earlier iteration left.
     */
    private SharedPreferences modes() {
        return host.app.getSharedPreferences("com.rennonor.alanwalker.offlineterlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String text(AndromoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(AndromoActivity a) {
        return a.findViewById(R.id.recycler);
    }

    /**
     * Reads titles from the adapter's data, not from views, so it reflects the list order even for
     * rows that are not laid out; shownRows is the view-based counterpart.
     */
    private static List<String> order(AndromoActivity a) {
        PlaylistAdapter adapter = (PlaylistAdapter) list(a).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /**
     * The main looper is idled first so pending layout and binding have run;
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so this helper
     * works only while every row fits on screen.
     */
    private static List<String> shownRows(AndromoActivity a) {
        RecyclerView list = list(a);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tap(AndromoActivity a, int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    private void select(AndromoActivity a, int id) {
        shadowOf(a).clickMenuItem(id);
        host.run();
    }

    /**
     * Invalidating and idling forces the options menu to be rebuilt from the current modes, so the
     * checked states read afterwards reflect the latest selection.
     */
    private static Menu menu(AndromoActivity a) {
        a.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getOptionsMenu();
    }

    /**
     * Tests tell an indicator's on state from its off state by comparing these filters with
     * assertEquals, which compares them by equals rather than by identity.
     */
    private static PorterDuffColorFilter filter(AndromoActivity a, int id) {
        return (PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter();
    }

    /**
     * Robolectric records which resource a drawable was created from; this is how the repeat-one
     * icon is told apart from the plain repeat icon.
     */
    private static int icon(AndromoActivity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Consumes the next started intent and unwraps a chooser, so the check passes whether the
     * screen sends ACTION_SEND directly or through a chooser. Each share must therefore be read
     * exactly once, in the order the shares happened.
     */
    private static String shared(AndromoActivity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Runs the Host first so the rows are bound, then long-clicks the row at the given position.
     * The context menu appears as the latest AlertDialog, whose list entries are MenuItem objects.
     * The entry whose title equals the given string is clicked; if none matches, the helper fails
     * and names the missing title.
     */
    private void contextItem(AndromoActivity a, int position, int titleId) {
        host.run();
        assertTrue(list(a).findViewHolderForAdapterPosition(position).itemView.performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(a.getString(titleId))) {
                shadowOf(dialog).clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no context menu item " + a.getString(titleId));
    }

    @Test
    public void startShowsTitleRowsControlsIndicatorsAndMenu() {
        host = new Host();
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity a = start(type).get();
            // Each screen has its own action bar title string.
            int title = type == Audio608333.class ? R.string.Audio608333_activity_title : R.string.Audio608339_activity_title;
            assertEquals(a.getString(title), a.getSupportActionBar().getTitle().toString());
            assertEquals(IN_ORDER, shownRows(a));
            // Nothing is playing right after start, so the title shows the no-track text, both
            // times read 0:00, play is visible and pause is gone.
            assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals("0:00", text(a, R.id.time_total));
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
            assertEquals(R.drawable.ic_shuffle_black_24dp, icon(a, R.id.indicator_shuffle));
            assertEquals(R.drawable.ic_repeat_black_24dp, icon(a, R.id.indicator_repeat));

            Menu menu = menu(a);
            for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track}) {
                assertNotNull(menu.findItem(id));
            }
            assertNull(menu.findItem(R.id.refresh));
            assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
        }
    }

    @Test
    public void shuffleTogglesPersistsAndReordersTheList() throws Exception {
        host = new Host();
        for (Class<? extends AndromoActivity> type : SCREENS) {
            // The preferences outlive each loop iteration and both screens use one file, so
            // without clearing, the second screen would start in the modes the first one left
            // behind.
            modes().edit().clear().commit();
            AndromoActivity a = start(type).get();
            // Colour filter of the off state, kept as the reference that later states are compared
            // against.
            PorterDuffColorFilter off = filter(a, R.id.indicator_shuffle);

            tap(a, R.id.indicator_shuffle);
            assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
            assertNotEquals(off, filter(a, R.id.indicator_shuffle));
            tap(a, R.id.indicator_shuffle);
            assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
            assertEquals(off, filter(a, R.id.indicator_shuffle));

            // Starts playback on the second row so the test can later check that reshuffling keeps
            // that same track current.
            String playing = order(a).get(1);
            host.tapRow(list(a), 1);
            AudioService service = host.service(AudioService.class);
            host.await(service::isPlaying);
            // Count taken before the menu selections, because choosing shuffle from the menu must
            // not add a toast the way tapping the indicator does.
            int toasts = ShadowToast.shownToastCount();
            List<String> before = order(a);
            // Shuffling can reproduce the previous order by chance; with three titles, a random
            // order repeats the old one about one time in six. The loop therefore selects shuffle
            // again, up to 30 times, until the order changes. A screen that never reorders fails
            // at assertNotEquals below.
            for (int i = 0; i < 30 && order(a).equals(before); i++) {
                select(a, R.id.shuffle_mode_on);
            }
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
            assertNotEquals(before, order(a));
            // The bound rows must show the new order, not only the adapter data behind them.
            assertEquals(order(a), shownRows(a));
            assertEquals(playing, service.getCurrentItem().title);
            // Looks up the playlist's current index in the reordered list, so a shuffle that moves
            // the playing track without updating that index fails here.
            assertEquals(playing, order(a).get(service.getPlaylist().getCurrentIndex()));
            assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());

            // A second screen started on the same Host, while the first is still alive, must show
            // the same shuffled order and the same indicator colour.
            ActivityController<? extends AndromoActivity> next = start(type);
            assertEquals(order(a), order(next.get()));
            assertEquals(filter(a, R.id.indicator_shuffle), filter(next.get(), R.id.indicator_shuffle));
            next.pause().stop().destroy();
            // Each restart uses a fresh Host, and the stored SHUFFLE mode must come back checked
            // in the menu. The loop retries until one restart yields an order other than IN_ORDER,
            // which shows that the saved mode shuffles the list on a fresh start.
            boolean reordered = false;
            for (int i = 0; i < 30 && !reordered; i++) {
                host = new Host();
                next = start(type);
                assertTrue(menu(next.get()).findItem(R.id.shuffle_mode_on).isChecked());
                reordered = !IN_ORDER.equals(order(next.get()));
                next.pause().stop().destroy();
            }
            assertTrue(reordered);

            // Turning shuffle off from the menu stores SEQUENTIAL again and restores the off
            // colour.
            select(a, R.id.shuffle_mode_off);
            assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
            assertEquals(off, filter(a, R.id.indicator_shuffle));
        }
    }

    @Test
    public void repeatCyclesWithToastsPersistsAndRecolours() {
        host = new Host();
        for (Class<? extends AndromoActivity> type : SCREENS) {
            modes().edit().clear().commit();
            AndromoActivity a = start(type).get();
            PorterDuffColorFilter off = filter(a, R.id.indicator_repeat);
            // The service is fetched once; every later mode change must reach this same instance.
            AudioService service = host.service(AudioService.class);

            // Each tap advances the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
            // OFF, with a toast at every step. The repeat-one icon is used only for ONE_TRACK,
            // while both repeat modes share the same on colour.
            tap(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
            PorterDuffColorFilter on = filter(a, R.id.indicator_repeat);
            assertNotEquals(off, on);

            tap(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
            assertEquals(R.drawable.ic_repeat_black_24dp, icon(a, R.id.indicator_repeat));
            assertEquals(on, filter(a, R.id.indicator_repeat));

            tap(a, R.id.indicator_repeat);
            assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals("OFF", modes().getString("REPEAT_MODE", null));
            assertEquals(off, filter(a, R.id.indicator_repeat));

            // Menu choices set the repeat mode directly and show no toast, so the count must be
            // unchanged after two selections.
            int toasts = ShadowToast.shownToastCount();
            select(a, R.id.repeat_mode_single);
            assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
            select(a, R.id.repeat_mode_all);
            assertEquals(toasts, ShadowToast.shownToastCount());
            assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertEquals(on, filter(a, R.id.indicator_repeat));
            assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());

            // A newly started screen must read the stored ALL_TRACKS mode back into both the
            // indicator and the menu.
            AndromoActivity next = start(type).get();
            assertEquals(on, filter(next, R.id.indicator_repeat));
            assertTrue(menu(next).findItem(R.id.repeat_mode_all).isChecked());
        }
    }

    @Test
    public void shareMenuSharesTheCurrentTrackAndRowMenuSharesItsRow() throws Exception {
        // A fresh Host per screen, plus destroying the controller at the end, means each screen
        // starts with nothing playing, which the first share assertion needs.
        for (Class<? extends AndromoActivity> type : SCREENS) {
            host = new Host();
            ActivityController<? extends AndromoActivity> controller = start(type);
            AndromoActivity a = controller.get();
            select(a, R.id.share);
            // With nothing playing, the shared text names the app instead of a track.
            assertEquals(a.getString(R.string.listening_to, a.getString(R.string.app_name)), shared(a));

            // The row menu shares the row it was opened on, here the third one, regardless of what
            // is playing.
            contextItem(a, 2, R.string.audio_context_menu_share);
            assertEquals(a.getString(R.string.listening_to, "Track 3"), shared(a));

            host.tapRow(list(a), 1);
            AudioService service = host.service(AudioService.class);
            host.await(service::isPlaying);
            // Once row 1 is playing, the options-menu share names that track.
            select(a, R.id.share);
            assertEquals(a.getString(R.string.listening_to, "Track 2"), shared(a));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        host = new Host();
        for (Class<? extends AndromoActivity> type : SCREENS) {
            AndromoActivity a = start(type).get();
            // Nothing has been played on this Host, so going to the current track only shows the
            // no-current-track toast.
            select(a, R.id.goto_current_track);
            assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * The 320dp by 320dp qualifier makes the screen small enough that scrolling to position 2
     * moves the first fully visible row past 0, which the test asserts before recreating.
     */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void recreationKeepsModesListPositionAndInfoDialog() throws Exception {
        for (Class<? extends AndromoActivity> type : SCREENS) {
            host = new Host();
            modes().edit().clear().commit();
            ActivityController<? extends AndromoActivity> controller = start(type);
            AndromoActivity a = controller.get();
            tap(a, R.id.indicator_shuffle);
            tap(a, R.id.indicator_repeat);
            list(a).scrollToPosition(2);
            shadowOf(Looper.getMainLooper()).idle();
            int first = ((LinearLayoutManager) list(a).getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            assertTrue(first > 0);
            List<String> rows = order(a);
            // The info dialog is an appcompat AlertDialog, so the await waits past the progress
            // dialog that is shown first.
            contextItem(a, first, R.string.audio_context_menu_track_info);
            host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
            Dialog info = ShadowDialog.getLatestDialog();
            String title = text(info, R.id.title_text);
            assertEquals(rows.get(first), title);
            String description = text(info, R.id.description_text);

            // Recreation goes through saving and restoring instance state. The scroll position,
            // the row order, both modes and the open info dialog must all survive it. The dialog
            // must come back as a new instance with the same texts, which depends on managed
            // dialogs being saved and restored, as ShadowManagedDialogs arranges.
            controller.recreate();
            host.run();
            AndromoActivity b = controller.get();
            assertEquals(first, ((LinearLayoutManager) list(b).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
            // Compared with the order captured before recreation, so recreating the screen must
            // not reshuffle the list.
            assertEquals(rows, order(b));
            assertEquals(filter(a, R.id.indicator_shuffle), filter(b, R.id.indicator_shuffle));
            assertEquals(filter(a, R.id.indicator_repeat), filter(b, R.id.indicator_repeat));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(b, R.id.indicator_repeat));
            Menu menu = menu(b);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            Dialog restored = ShadowDialog.getLatestDialog();
            assertNotEquals(info, restored);
            assertTrue(restored.isShowing());
            assertEquals(title, text(restored, R.id.title_text));
            assertEquals(description, text(restored, R.id.description_text));
            controller.pause().stop().destroy();
        }
    }
}

