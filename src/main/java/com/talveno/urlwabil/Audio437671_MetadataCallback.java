/*
 * Receives one item's file metadata and copies it, together with the item's title and description,
 * into the activity's track-info fields before showing dialog 2. The shoutcast field is always
 * blanked here.
 */
package com.talveno.urlwabil;

final class Audio437671_MetadataCallback
        implements TrackInfoCallback {
    final Audio437671 outer;
    final AudioItem item;

    Audio437671_MetadataCallback(Audio437671 activity, AudioItem audioItem) {
        outer = activity;

        item = audioItem;
    }

    @Override
    public final void onMetadata(AudioMetadata metadata) {
        // Dialog 3 is closed and the blink stopped before dialog 2 is shown.
        outer.removeDialog(3);
        outer.stopBlink();
        outer.trackInfoTitle = item.title;

        // Null metadata still opens dialog 2, with only the item's title and description filled
        // in.
        if (metadata != null) {
            // Tags are copied as they are, so a tag missing from the metadata stays null in the
            // activity.
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // showingTrackInfo is set before updateRefreshMenu runs, so the refresh already sees track
        // info as showing.
        outer.showingTrackInfo = true;

        outer.updateRefreshMenu();

        outer.showDialog(2);
    }
}
