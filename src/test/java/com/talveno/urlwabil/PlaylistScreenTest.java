/*
 * Checks the main screen Audio437671 end to end, with the playlist manager service it drives and a
 * local feed server, under Robolectric. open() sets up the activity and then settles the shared
 * ServiceHost, so the list is filled before any assertion. Helpers read the row titles and find
 * the row whose state view is visible. The tests cover expanding and saving the bundled track list
 * on first open and loading the saved file later. They also cover manager statuses for save, load,
 * expand and cancel, the shuffle and repeat controls, wrapping navigation, and what survives
 * recreation and teardown.
 */
package com.talveno.urlwabil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * Prefix of every manager extra key; the expand intent appends names such as "FILES_RES_ID".
     */
    private static final String EXTRA = "com.talveno.urlwabil.PlaylistManager.extra.";
    private final ServiceHost host = new ServiceHost();

    private ActivityController<Audio437671> open() {
        ActivityController<Audio437671> controller = Robolectric.buildActivity(Audio437671.class).setup();
        host.settle();
        return controller;
    }

    private static RecyclerView list(Audio437671 activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Audio437671 activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static List<String> titles(Audio437671 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            titles.add(text(Ui.row(activity, i), R.id.item_title));
        }
        return titles;
    }

    /** The row that shows the player state: the playlist's current track. */
    private static int currentRow(Audio437671 activity) {
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            // Returns the first row whose state view is visible, or -1 when no row is current.
            if (Ui.row(activity, i).findViewById(R.id.item_state).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void firstOpenExpandsAndSavesSecondLoadsRefreshExpandsAgain() throws Exception {
        List<String> all = Arrays.asList("Intro", "Sample track", "Live radio", "Episode 1", "Episode 2");
        // The feed is served on the fixed port 8765 because the bundled list's feed entry is
        // fetched from there; "Episode 1" and "Episode 2" appear only while it answers.
        try (TestServer server = new TestServer(8765)) {
            server.serve("/feed.xml", 200, "application/rss+xml", PlaylistRulesTest.feed(2));
            ActivityController<Audio437671> first = open();
            Audio437671 activity = first.get();
            assertEquals("Audio437671", "" + activity.getSupportActionBar().getTitle());
            // The bundled list has three tracks and one feed, and the feed's two episodes follow
            // the three tracks.
            assertEquals(all, titles(activity));
            assertEquals("A file to download", text(Ui.row(activity, 1), R.id.item_description));
            assertEquals("No track", text(activity, R.id.track_title));
            assertEquals("0:00", text(activity, R.id.time_current));
            // The expanded playlist is already saved during open, before any playback.
            assertTrue(activity.getFileStreamPath("Audio437671_playlist.json").exists());
            first.pause().stop().destroy();
            host.settle();
        }
        Audio437671 activity = open().get(); // the feed is gone: the episodes come from the saved file
        assertEquals(all, titles(activity));

        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the reload is pending and collapses
        // once the host settles.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Refresh expands the bundled list again rather than loading the saved file; with the
        // server closed the feed yields nothing, so only the first three titles remain.
        assertEquals(all.subList(0, 3), titles(activity));
    }

    private Intent expandIntent() {
        Playlist.PlaylistBuilder source = new Playlist.PlaylistBuilder(host.app);
        source.path = "p";
        // Each EXPAND starts from a new, empty current playlist with path "p", and the four
        // resource arrays supply the files, titles, descriptions and types to expand.
        Audio437671_PlaylistManager.setCurrentPlaylist(source.build());
        return PlaylistRulesTest.managerIntent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio437671_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio437671_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio437671_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio437671_track_types);
    }

    private PlaylistStatus run(Intent intent) {
        return PlaylistRulesTest.run(host, intent);
    }

    @Test
    public void managerIntentsReportTheirStatus() throws Exception {
        Intent save = PlaylistRulesTest.managerIntent("SAVE").putExtra(EXTRA + "FILENAME", "p.json");
        // With no current playlist, SAVE fails, LOAD of a missing file reports NOT_FOUND, and LOAD
        // of the empty name reports ERROR_LOADING.
        Audio437671_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, run(save));
        assertEquals(PlaylistStatus.NOT_FOUND, run(Audio437671_PlaylistManager.createLoadIntent(host.app, "p.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, run(Audio437671_PlaylistManager.createLoadIntent(host.app, "")));

        CompletableFuture<Void> asked = new CompletableFuture<>();
        CompletableFuture<Void> answer = new CompletableFuture<>();
        try (TestServer server = new TestServer(8765)) {
            // The handler signals when the feed is requested and then blocks until answer
            // completes, so CANCEL reaches the service while the expansion is waiting on the
            // network.
            server.serve("/feed.xml", exchange -> {
                asked.complete(null);
                answer.join();
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(PlaylistRulesTest.feed(2));
                exchange.close();
            });
            host.app.startService(expandIntent());
            // deliver is used here rather than settle, because the expansion cannot finish until
            // answer completes further down.
            host.deliver();
            // Waits up to 20 seconds for the request to arrive; a TimeoutException fails the test.
            asked.get(20, TimeUnit.SECONDS);
            host.app.startService(PlaylistRulesTest.managerIntent("CANCEL"));
            host.deliver();
            // Releasing the response only after CANCEL was delivered makes the outcome
            // CANCELLED_EXPANDING rather than EXPANDED.
            answer.complete(null);
            host.settle();
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio437671_PlaylistManager.getStatus(host.app));

            // answer is already complete, so the second expansion is served at once and ends with
            // five items: three tracks and two episodes.
            assertEquals(PlaylistStatus.EXPANDED, run(expandIntent()));
        }
        Playlist expanded = Audio437671_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals(PlaylistStatus.SAVED, run(save));
        Audio437671_PlaylistManager.setCurrentPlaylist(null);
        // A file written moments before loads back FRESH, with items equal to the expanded ones.
        assertEquals(PlaylistStatus.FRESH, run(Audio437671_PlaylistManager.createLoadIntent(host.app, "p.json")));
        assertEquals(expanded.items, Audio437671_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void shuffleAndRepeatCycleAreSetByMenuAndKept() {
        ActivityController<Audio437671> controller = open();
        Audio437671 activity = controller.get();
        // The repeat indicator cycles through current song, all songs and off, and the shuffle
        // indicator toggles on and off; each click announces the new mode in a toast.
        for (String toast : new String[] {"Repeating current song", "Repeating all songs", "Repeat is off"}) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        for (String toast : new String[] {"Shuffle is on", "Shuffle is off"}) {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Setting modes from the menu shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        List<Integer> order = new ArrayList<>(((PlaylistAdapter) list(activity).getAdapter()).playlist.shuffleOrder);
        // Distinct entries equal in number to the rows, with a maximum of size minus one, make the
        // shuffle order a permutation of the row indexes.
        assertEquals(list(activity).getAdapter().getItemCount(), new HashSet<>(order).size());
        assertEquals(order.size() - 1, (int) Collections.max(order));
        // With shuffle on, the first next plays order[0], the second order[1], and prev returns to
        // order[0], so the current row follows the shuffle order, not the list position.
        for (int[] step : new int[][] {{R.id.next, 0}, {R.id.next, 1}, {R.id.prev, 0}}) {
            activity.findViewById(step[0]).performClick();
            host.settle();
            assertEquals((int) order.get(step[1]), currentRow(activity));
        }

        controller.pause().stop().destroy();
        host.settle();
        activity = open().get();
        // After reopening, one repeat click goes from all songs to off and one shuffle click from
        // on to off. This shows that both modes set by the menu survived the teardown.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prevAndNextMoveTheCurrentRowAndWrap() {
        Audio437671 activity = open().get();
        int last = list(activity).getAdapter().getItemCount() - 1;
        // With no current row, next selects row 0, prev from row 0 wraps to the last row, and next
        // from the last row wraps back to 0.
        for (int[] step : new int[][] {{R.id.next, 0}, {R.id.prev, last}, {R.id.next, 0}}) {
            activity.findViewById(step[0]).performClick();
            host.settle();
            assertEquals(step[1], currentRow(activity));
        }
    }

    @Test
    public void recreationKeepsStatusTextInfoDialogAndListPosition() throws Exception {
        try (TestServer server = new TestServer(8765)) {
            // Thirty episodes make the list long enough for row 20 to be scrolled to the top.
            server.serve("/feed.xml", 200, "application/rss+xml", PlaylistRulesTest.feed(30));
            ActivityController<Audio437671> controller = open();
            Audio437671 activity = controller.get();
            // Playing row 1 fails and leaves "Unable to play Sample track" as the status text; the
            // context menu of row 2 then opens the info dialog for "Live radio".
            Ui.row(activity, 1).performClick();
            host.settle();
            Ui.contextMenu(activity, 2, "Track info");
            host.settle();
            ((LinearLayoutManager) list(activity).getLayoutManager()).scrollToPositionWithOffset(20, 0);
            // Lets the scroll be laid out before the state is saved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            // A new activity created from the saved bundle alone must show the failure text again.
            Audio437671 restored = Robolectric.buildActivity(Audio437671.class).create(state).get();
            assertEquals("Unable to play Sample track", text(restored, R.id.track_title));

            controller.recreate();
            host.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            controller.get().showDialog(2); // Android reopens a managed dialog after recreation, Robolectric does not
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Live radio", text(info.getWindow().getDecorView(), R.id.title_text));
            // Row 20 is still the first fully visible row after recreation.
            assertEquals(20, ((LinearLayoutManager) list(controller.get()).getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition());
        }
    }

    @Test
    public void recyclerDropsItsAdapterWhenDetached() {
        ActivityController<Audio437671> controller = open();
        RecyclerView list = list(controller.get());
        assertNotNull(list.getAdapter());
        // Destroying the activity detaches the list, which must then hold no adapter.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
