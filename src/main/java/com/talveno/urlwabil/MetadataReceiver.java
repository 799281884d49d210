/*
 * RetrieverMetadataTask calls exactly one of these when its lookup completes.
 */
package com.talveno.urlwabil;

/** Receives the result of an AssetMetadataTask or RemoteMetadataTask on the UI thread. */
public interface MetadataReceiver {
    void onMetadataChanged(AudioMetadata metadata);

    void onError(String message);
}
