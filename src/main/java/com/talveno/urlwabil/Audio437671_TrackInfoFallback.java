/*
 * Runnable counterpart of the metadata callback for when no metadata arrives. It leaves the
 * activity in the same showing-track-info state, with dialog 2 open.
 */
package com.talveno.urlwabil;

/**
 * Fallback that fills the track fields from the item alone, blanks the rest, and still shows
 * dialog 2.
 */
final class Audio437671_TrackInfoFallback
        implements Runnable {
    final Audio437671 outer;
    final AudioItem item;

    Audio437671_TrackInfoFallback(Audio437671 activity, AudioItem audioItem) {
        outer = activity;

        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopBlink();
        // updateRefreshMenu runs here before showingTrackInfo becomes true, the reverse of the
        // metadata callback's order.
        outer.updateRefreshMenu();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
