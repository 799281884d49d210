/*
 * Plain holder for the numbers and song title parsed from a status page; empty() always returns
 * one shared instance with zero counts and an empty title.
 */
package com.talveno.urlwabil;

/** Station status read from a SHOUTcast server's 7.html page. */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
