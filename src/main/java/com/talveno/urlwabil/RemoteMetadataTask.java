/*
 * Supplies the data source for RetrieverMetadataTask, which reads the tags and delivers them; the
 * uri is opened over the network.
 */
package com.talveno.urlwabil;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads artist, album and year of the uri it is executed with. */
public class RemoteMetadataTask extends RetrieverMetadataTask<String> {

    public RemoteMetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    /**
     * The empty map adds no request headers.
     */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        // The headers form, since the plain one does not take http uris.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
