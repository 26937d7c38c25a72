/*
 * Drives the Audio608339 and Audio608333 screens to check setting a track as ringtone,
 * notification or alarm sound from a row's long-press menu. MediaProvider, registered under the
 * media authority, records inserted rows so tests can inspect them, and a Host supplies the
 * application, runs after steps and can wait on a condition. Each test sets the write-settings
 * app-op and storage permission, opens a screen, long-presses a row with rowMenu and picks an
 * entry with pick, then either walks the permission dialogs or checks the outcome: the toast, the
 * default sound URI, the provider row and the copied asset file. Refusal cases check the refusal
 * toast, that no service was started and that no row was inserted.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The host's MediaStore provider: keeps inserted rows and reports their MIME type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static so rows outlive any one provider instance; setUp clears them and resets lastId so
         * ids start at 1 in each test.
         */
        static final Map<Long, ContentValues> rows = new HashMap<>();
        static long lastId;

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids come from a counter, so the three sounds set in one test get rows 1, 2 and 3;
            // the values are copied into a new ContentValues before storing.
            long id = ++lastId;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Removes every row whose DATA path equals the first selection argument, so args must
            // hold at least one value; returns how many rows went.
            rows.values().removeIf(v -> args[0].equals(v.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // Unknown ids give null, otherwise the MIME type stored with the row.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }

        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Indexed by the RingtoneManager type constant: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and
     * TYPE_ALARM 4, so the null slots at 0 and 3 are never read.
     */
    private static final String[] DIRS = { null, Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            null, Environment.DIRECTORY_ALARMS };
    private Host host;

    @Before
    public void setUp() {
        // Each test gets a new Host and an empty provider with ids restarting at 1; external
        // storage starts mounted, which the refusal test changes and restores.
        host = new Host();
        MediaProvider.rows.clear();
        MediaProvider.lastId = 0;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private Activity open(Class<? extends Activity> type) {
        // setup takes the activity through its creation and resume steps; host.run follows before
        // the test inspects the screen.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        host.run();
        return activity;
    }

    private void grantStorage() {
        // Grants the storage permission on the application, which the screens check before
        // starting the copy.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the WRITE_SETTINGS app-op for this uid and package; MODE_ERRORED makes the app
        // treat the permission as missing and take the settings-dialog path.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row; returns its context menu. */
    private AlertDialog rowMenu(Activity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Runs the host before looking up the view holder so the row exists;
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        host.run();
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the menu entry with that title; false when the menu lacks it. */
    private boolean pick(AlertDialog menu, int title) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches the resource string against each menu item's title text; the dialog's
            // adapter items are MenuItems.
            if (menu.getContext().getString(title).equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                // Idles the main looper so the click's handlers run before the caller checks the
                // results.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return true;
            }
        }
        // An unmatched menu is dismissed so it does not linger on screen.
        menu.dismiss();
        return false;
    }

    private void clickLatestDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs SetRingtoneService until the default of the type is set; checks it names the copied asset. */
    private void assertSoundSet(Activity activity, int type, String asset, String title) throws Exception {
        // Maps the type to the label used in the toast; any type other than ringtone or alarm gets
        // the notification label.
        int label = type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.notification_sound;
        String toast = activity.getString(R.string.sound_set, title, activity.getString(label));
        // Waits until the success toast for this title and label appears, and only then checks the
        // default URI, row and file.
        host.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        // The expected copy is the public directory for the type plus the asset name; type 4 gives
        // the alarms directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(DIRS[type]), asset);
        // The default URI ends in the provider row id, which parseId extracts.
        ContentValues row = MediaProvider.rows.get(ContentUris.parseId(uri));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // Exactly one of the three flags is true, the one matching the type.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Compares the whole copy with the asset under music/: readFully fails if the asset is
        // shorter, and the final read returning -1 fails if it is longer.
        try (InputStream in = activity.getAssets().open("music/" + asset)) {
            byte[] copied = Files.readAllBytes(file.toPath());
            byte[] original = new byte[copied.length];
            new DataInputStream(in).readFully(original);
            assertArrayEquals(original, copied);
            assertEquals(-1, in.read());
        }
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // No started service means the refusal happened before any copy work.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void setsEachSoundFromTheRowMenu() throws Exception {
        // Both permissions are granted up front, so each pick goes straight to setting the sound
        // without dialogs.
        allowWriteSettings(true);
        grantStorage();
        Activity activity = open(Audio608339.class);
        int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Row n sets a different sound type, so one run checks all three types with
        // audio608339_track1.ogg to track3.ogg.
        for (int row = 0; row < 3; row++) {
            assertTrue(pick(rowMenu(activity, row), titles[row]));
            assertSoundSet(activity, types[row], "audio608339_track" + (row + 1) + ".ogg", "Track " + (row + 1));
        }
        // The alarm default must also match the string stored in the system ALARM_ALERT setting.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM).toString(),
                Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void permissionStepsLeadToTheSoundOnTheOtherScreen() throws Exception {
        // Without write-settings, picking alarm on row 1 shows a dialog whose positive button
        // starts the system write-settings screen for this package and expects a result.
        allowWriteSettings(false);
        Activity activity = open(Audio608333.class);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(pick(rowMenu(activity, 1), R.string.audio_context_menu_alarm_sound));
        clickLatestDialog(android.R.id.button1);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        // The app-op is allowed before RESULT_OK is delivered, so the activity moves on to
        // requesting storage; no service starts yet.
        allowWriteSettings(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        assertNull(shadowOf(host.app).getNextStartedService());

        // With storage granted and the result delivered, the pending alarm request completes for
        // row 1, which is track 2.
        grantStorage();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertSoundSet(activity, RingtoneManager.TYPE_ALARM, "audio608333_track2.ogg", "Track 2");
    }

    @Test
    public void declinedPermissionStepsSetNothing() {
        allowWriteSettings(false);
        Activity activity = open(Audio608339.class);
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(pick(rowMenu(activity, 0), R.string.audio_context_menu_ringtone));
        // The negative button dismisses the dialog and starts nothing.
        clickLatestDialog(android.R.id.button2);
        assertNull(shadow.getNextStartedActivityForResult());

        assertTrue(pick(rowMenu(activity, 0), R.string.audio_context_menu_ringtone));
        // The positive button followed by a cancelled settings result leads to no storage request.
        clickLatestDialog(android.R.id.button1);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getLastRequestedPermission());

        // With write-settings allowed and a rationale required, a rationale dialog comes first and
        // the request is made only after confirming it.
        allowWriteSettings(true);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(pick(rowMenu(activity, 0), R.string.audio_context_menu_notification_sound));
        assertNull(shadow.getLastRequestedPermission());
        clickLatestDialog(android.R.id.button1);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        // A denied storage result leaves no default notification sound and no inserted rows.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(MediaProvider.rows.isEmpty());
    }

    @Test
    public void streamMissingStorageAndNoPhoneAreRefused() {
        allowWriteSettings(true);
        grantStorage();
        // Row 0 is a live stream and row 1 an asset; the descriptions array is passed as null.
        host.service(AudioService.class).setPlaylist(new Playlist.PlaylistExpander(null, "Audio608339/playlist_1")
                .expand(new String[] { "http://127.0.0.1/live", "audio608339_track1.ogg" },
                        new String[] { "Live", "Track 1" }, null, new String[] { "stream", "asset" }).build());
        Activity activity = open(Audio608339.class);

        // A stream cannot be copied, so the alarm request is refused with the live-stream message.
        assertTrue(pick(rowMenu(activity, 0), R.string.audio_context_menu_alarm_sound));
        assertRefused(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)));

        // Unmounted external storage refuses the request before any work; the mounted state is
        // restored for the next case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(pick(rowMenu(activity, 1), R.string.audio_context_menu_notification_sound));
        assertRefused(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The menu is built before the phone type changes, so it still lists the ringtone entry;
        // picking it on a device with no phone is refused, and a menu built afterwards no longer
        // offers the entry.
        AlertDialog menu = rowMenu(activity, 1);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(pick(menu, R.string.audio_context_menu_ringtone));
        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        assertFalse(pick(rowMenu(activity, 1), R.string.audio_context_menu_ringtone));
        assertTrue(MediaProvider.rows.isEmpty());
    }
}
