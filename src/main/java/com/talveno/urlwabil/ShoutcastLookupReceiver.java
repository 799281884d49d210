/*
 * Two callbacks: one gets a parsed ShoutcastInfo, the other the text that could not be parsed.
 */
package com.talveno.urlwabil;

/** Receives the result of a ShoutcastLookupTask on the UI thread. */
public interface ShoutcastLookupReceiver {
    void onMetadataChanged(ShoutcastInfo info);

    void onBadMetadata(String html);
}
