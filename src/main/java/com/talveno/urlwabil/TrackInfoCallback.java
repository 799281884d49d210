/*
 * Single callback that receives the AudioMetadata of a track.
 */
package com.talveno.urlwabil;

interface TrackInfoCallback {
    void onMetadata(AudioMetadata metadata);
}
