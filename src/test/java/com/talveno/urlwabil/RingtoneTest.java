/*
 * Checks setting playlist tracks as the ringtone, notification sound or alarm sound from the row
 * context menu. A fake provider under the "media" authority records every inserted row, and each
 * insert returns an id equal to the row count. So the first sound set in a test gets id 1 and the
 * next gets id 2, and the tests read these back from the default sound settings. Write-settings
 * access, storage permission, storage state and phone type are switched for each case to drive the
 * consent, success and refusal flows.
 */
package com.talveno.urlwabil;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are kept in insert order, and the id appended to the uri is the 1-based
            // position, so row 0 gets id 1.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Nothing is ever read back; only insert records data, and update and delete change
            // nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A single granted result for a request for one permission.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private final ServiceHost host = new ServiceHost();
    private final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    private final Audio437671 activity = Robolectric.buildActivity(Audio437671.class).setup().get();

    @Before
    public void settle() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Settling before each test lets the playlist fill before its rows are used.
        host.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app; MODE_ERRORED denies it, and the activity
        // then asks for write-settings access first.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Uri defaultSound(int type) {
        // Reads the system's current default for the type; its media uri ends with the id of the
        // inserted row that was chosen.
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    @Test
    public void setsTracksAsRingtoneAndNotificationSound() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        try (TestServer server = new TestServer(8765)) {
            // Only row 1's file is downloaded, so its file has exactly these three bytes; row 0's
            // file comes from the app and is larger.
            server.serve("/track.wav", 200, "audio/x-wav", new byte[] {1, 2, 3});
            Ui.contextMenu(activity, 0, "Set as ringtone");
            Ui.contextMenu(activity, 1, "Set as notification sound");
            host.settle();
        }
        // Each sound goes into the public directory for its kind and is named after the track
        // file.
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "intro.wav");
        File notification = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track.wav");
        assertTrue(ringtone.length() > 1000);
        assertEquals(3, notification.length());
        // One media row per sound, in the order they were set: the ringtone gets id 1 and the
        // notification sound id 2, and each row flags only its own kind.
        assertEquals(2, media.rows.size());
        assertEquals(ringtone.getPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertTrue(media.rows.get(1).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        assertFalse(media.rows.get(1).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(1, ContentUris.parseId(defaultSound(TYPE_RINGTONE)));
        assertEquals(2, ContentUris.parseId(defaultSound(TYPE_NOTIFICATION)));
    }

    private ShadowActivity.IntentForResult confirmWriteSettings(String entry) {
        Ui.contextMenu(activity, 0, entry);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation dialog leads to the system settings screen;
        // idling the main looper lets that start be recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void asksForWriteSettingsThenStorageThenSetsAlarm() {
        allowWriteSettings(false);
        ShadowActivity.IntentForResult settings = confirmWriteSettings("Set as alarm sound");
        // Cancelling the settings screen ends the flow, so no storage permission is asked for.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        settings = confirmWriteSettings("Set as alarm sound");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings request must carry request code 50.
        assertEquals(50, settings.requestCode);
        allowWriteSettings(true);
        // Once write settings are allowed and the screen returns OK, storage permission is
        // requested next, and no alarm is set until it is granted.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        host.settle();
        assertNull(defaultSound(TYPE_ALARM));

        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Delivering the grant resumes the alarm flow: its media row is flagged as an alarm and
        // becomes the default with id 1.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        host.settle();
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(1, ContentUris.parseId(defaultSound(TYPE_ALARM)));
    }

    @Test
    public void toastsWhenTrackOrDeviceCannotTakeTheSound() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Ui.contextMenu(activity, 2, "Set as notification sound");
        // Row 2 is a live stream, which cannot become a sound.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the request stops at once with a toast; storage is mounted again
        // for the rest of the test.
        Ui.contextMenu(activity, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // With storage permission denied, the ringtone request waits for a permission result.
        Ui.contextMenu(activity, 0, "Set as ringtone");
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Ui.contextMenuTitles(activity, 0).contains("Set as ringtone"));
        activity.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, GRANTED);
        // Once the phone type is NONE, "Set as ringtone" leaves the menu, and the grant delivered
        // by hand for code 1 ends in a toast instead of a saved sound.
        assertEquals("Ringtones cannot be set on this device", ShadowToast.getTextOfLatestToast());
        host.settle();
        // None of the refused requests reached the media store.
        assertTrue(media.rows.isEmpty());
    }
}
