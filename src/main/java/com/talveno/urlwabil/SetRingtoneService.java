/*
 * Runs on the IntentService worker thread, one request at a time: it reads the track, the assets
 * folder and the sound type from the intent, saves the track to the public folder for that type,
 * registers it in MediaStore flagged for that type only and sets it as the system default. Every
 * request ends in exactly one local broadcast with no extras, RINGTONE_SET on success and ERROR on
 * any exception.
 */
package com.talveno.urlwabil;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type; reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.talveno.urlwabil.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.talveno.urlwabil.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.talveno.urlwabil.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.talveno.urlwabil.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.talveno.urlwabil.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // A missing item makes the code below throw, which is reported as ERROR like any other
            // failure.
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A request without a type defaults to TYPE_RINGTONE.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File dir = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            dir.mkdirs();
            // Names the copy after the uri's last segment, e.g. a uri ending in /tones/bell.mp3
            // gives bell.mp3; an existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            if (item.isAsset()) {
                // Assets are opened under the folder extra, e.g. folder tones and uri bell.mp3
                // open tones/bell.mp3.
                copy(getAssets().open(intent.getStringExtra(EXTRA_AUDIO_FOLDER) + "/" + item.uri), file);
            } else {
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                try {
                    copy(connection.getInputStream(), file);
                } finally {
                    connection.disconnect();
                }
            }

            // Guessed from the file extension; when it is unknown the row is stored as audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one flag is true, e.g. TYPE_ALARM sets only
            // IS_ALARM; any other type is stored in Ringtones with all three false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            result.setAction(BROADCAST_RINGTONE_SET);
        } catch (Exception e) {
            result.setAction(BROADCAST_ERROR);
        }
        // Sent after the try, so success and failure both notify listeners.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Maps the sound type to its public directory: TYPE_NOTIFICATION goes to Notifications,
     * TYPE_ALARM to Alarms and any other value to Ringtones.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** Writes the stream to the file and closes both. */
    private static void copy(InputStream input, File file) throws IOException {
        // try-with-resources closes the input and the file even when reading or writing fails.
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
