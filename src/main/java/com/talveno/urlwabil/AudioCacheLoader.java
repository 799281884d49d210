/*
 * Background loader for one cache file. It reads the map, registers it with AudioCacheService
 * under the file name, and reports LOADED, FILE_NOT_FOUND or ERROR by local broadcast.
 */
package com.talveno.urlwabil;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers its map with AudioCacheService and
 * broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.talveno.urlwabil.extra.FILENAME");
        // The merge flag is only echoed back in the result; this service itself neither merges nor
        // deletes.
        boolean mergeAndDelete = intent.getBooleanExtra("com.talveno.urlwabil.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            // The map is registered only when the whole file reads; on either exception nothing is
            // registered.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            action = "com.talveno.urlwabil.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.talveno.urlwabil.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.talveno.urlwabil.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        // Receivers' filters must include CATEGORY_DEFAULT, since any intent category missing from
        // a filter stops the match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.talveno.urlwabil.extra.FILENAME", filename);
        result.putExtra("com.talveno.urlwabil.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
