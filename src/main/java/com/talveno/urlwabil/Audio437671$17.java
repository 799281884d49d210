package com.talveno.urlwabil;

final class Audio437671$17
        implements TrackInfoCallback {
    final Audio437671 outer;
    final AudioItem item;

    Audio437671$17(Audio437671 activity, AudioItem audioItem) {
        outer = activity;

        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is closed and the blink stopped before dialog 2 is shown.
        outer.removeDialog(3);
        outer.stopBlink();
        outer.trackTitle = item.title;

        // Null metadata still opens dialog 2, with only the item's title and description filled
        // in.
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }

        outer.trackNotes = "";
        outer.trackDescription = item.description;

        outer.updateTrackInfoViews();
        outer.trackInfoLoaded = true;

        outer.updateRefreshMenu();

        outer.showDialog(2);
    }
}
