/*
 * Plain holder whose fields the track-info callback copies into the activity.
 */
package com.talveno.urlwabil;

/** Artist, album and year read from an audio file; null when the file has none. */
public class AudioMetadata {
    public String artist;
    public String album;
    public String year;
}
