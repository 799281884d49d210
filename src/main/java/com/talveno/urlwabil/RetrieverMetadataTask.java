/*
 * Reads artist, album and year through MediaMetadataRetriever on a background thread and delivers
 * them to a MetadataReceiver on the UI thread. doInBackground returns either an AudioMetadata or
 * an error message, and onPostExecute picks the receiver callback by the result's type.
 */
package com.talveno.urlwabil;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Common part of AssetMetadataTask and RemoteMetadataTask: subclasses set the data source. */
abstract class RetrieverMetadataTask<Params> extends MetadataTask<Params> {
    private final MetadataReceiver receiver;

    RetrieverMetadataTask(MetadataReceiver receiver) {
        this.receiver = receiver;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    /** Returns the AudioMetadata, or the error message. */
    @Override
    protected Object doInBackground(Params... sources) {
        // A new retriever per run, released in finally whether or not reading succeeded.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source passed to execute is read.
            setDataSource(retriever, sources[0]);
            AudioMetadata metadata = new AudioMetadata();
            // Each field is null when the source has no such tag.
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (Exception e) {
            // Any exception, including one from setDataSource, becomes its message, which may be
            // null and then reaches onError as null.
            return e.getMessage();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Both outcomes travel as Object, so the type check is what separates them.
        if (result instanceof AudioMetadata) {
            receiver.onMetadataChanged((AudioMetadata) result);
        } else {
            receiver.onError((String) result);
        }
    }
}
