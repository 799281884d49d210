/*
 * Callback for a single shoutcast lookup, created per item so the result stays tied to the item
 * the lookup was started for.
 */
package com.talveno.urlwabil;

/**
 * Forwards one item's lookup result to the activity; any other failure code leaves the earlier
 * lookupErrorMessage in place.
 */
final class Audio437671_ShoutcastCallback
        implements ShoutcastLookupTask.LookupCallback {
    final Audio437671 outer;
    final AudioItem item;

    Audio437671_ShoutcastCallback(Audio437671 activity, AudioItem audioItem) {
        outer = activity;

        item = audioItem;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        // The item is passed along with the info so the activity knows which entry the info
        // belongs to.
        outer.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onFailure(String message, int code) {
        // Only failure codes -3 and -1 keep their message
        if ((code != -3) && (code != -1)) {
            return;
        }
        outer.lookupErrorMessage = message;
    }
}
