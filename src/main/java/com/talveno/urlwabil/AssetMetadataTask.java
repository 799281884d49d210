/*
 * Metadata task for packaged assets: the descriptor's offset and length point the retriever at the
 * asset's bytes inside the package file.
 */
package com.talveno.urlwabil;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads artist, album and year of the asset it is executed with, then closes the asset. */
public class AssetMetadataTask extends RetrieverMetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // Closing in finally releases the descriptor even when setDataSource throws, so the
            // task owns every descriptor it is given.
            fd.close();
        }
    }
}
