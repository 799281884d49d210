/*
 * Checks the playlist model and its manager service under Robolectric, against the app's private
 * files. Small helpers build a playlist of numbered asset tracks, write it with PlaylistFile to a
 * named file, and start manager intents through the shared ServiceHost. The result status is read
 * only after the host settles. The tests cover the save and load round trip, unreadable files, the
 * age check on LOAD, and next and previous under each repeat and shuffle mode. They also cover
 * expanding podcast feeds into episodes served by a local test server.
 */
package com.talveno.urlwabil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Each test gets its own host, and every helper below reaches files and services through
     * host.app.
     */
    private final ServiceHost host = new ServiceHost();

    /** An RSS feed with that many episodes and one item without audio. */
    static byte[] feed(int episodes) {
        StringBuilder xml = new StringBuilder("<rss><channel>");
        for (int i = 1; i <= episodes; i++) {
            xml.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
                    .append("</description><enclosure url=\"http://localhost/e").append(i).append(".wav\"/></item>");
        }
        // The last item has no enclosure, so expansion must skip it: feed(2) yields two episodes,
        // not three.
        return xml.append("<item><title>No audio</title></item></channel></rss>").toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    private static Playlist playlist(int size) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.path = "folder";
        String[] files = new String[size];
        Arrays.setAll(files, i -> "t" + i + ".wav");
        // One array serves as files, titles and descriptions, so track i is "ti.wav" in all three;
        // size 0 gives an empty playlist.
        builder.setTracks(files, files, files, Collections.nCopies(size, "asset").toArray(new String[0]));
        return builder.build();
    }

    private void write(Playlist playlist, String name) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, and openFileOutput without append replaces the file, so
        // rewriting "p.json" starts from scratch.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(name, 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    private Path path(String name) {
        // Names the same private file that openFileOutput writes, so a test can read or overwrite
        // the JSON directly.
        return host.app.getFileStreamPath(name).toPath();
    }

    static Intent managerIntent(String action) {
        // An explicit intent for the manager service, whose action is a fixed prefix followed by a
        // verb such as "SAVE", "EXPAND" or "CANCEL".
        return new Intent("com.talveno.urlwabil.Audio437671.PlaylistManager.action." + action, null,
                RuntimeEnvironment.getApplication(), Audio437671_PlaylistManager.class);
    }

    static PlaylistStatus run(ServiceHost host, Intent intent) {
        host.app.startService(intent);
        host.settle();
        // The status is read only after settle, once the service has handled the intent.
        return Audio437671_PlaylistManager.getStatus(host.app);
    }

    @Test
    public void playlistFileRoundTripAndBadFiles() throws Exception {
        Playlist saved = playlist(3);
        // Index 2, a shuffled order and an artist on one item make the round trip carry fields
        // that differ from a freshly built playlist.
        saved.setCurrentIndex(2);
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffle();
        saved.items.get(1).artist = "Artist";
        write(saved, "p.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "p.json");
        Playlist loaded = new Playlist(file, host.app);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());

        Files.write(path("bad.json"), "not json".getBytes(StandardCharsets.UTF_8));
        for (String name : new String[] {"absent.json", "bad.json"}) {
            try {
                new Playlist.PlaylistFile().load(host.app, name);
                fail(name);
            } catch (IOException e) {
                // A missing file must fail with FileNotFoundException, while content that doesn't
                // parse must fail with an IOException of another kind.
                assertEquals(name.equals("absent.json"), e instanceof FileNotFoundException);
            }
        }
    }

    @Test
    public void loadAcceptsASavedPlaylistUpToItsMaxAge() throws Exception {
        long hour = 3600000L;
        // A stamp 25 hours old is past the default one-day limit and is STALE. With the intent's
        // own MAX_AGE extra kept, the same file is FRESH. A stamp one hour in the future is STALE
        // even under the default.
        assertEquals(PlaylistStatus.STALE, loadStamped(-25 * hour, false));
        assertEquals(PlaylistStatus.FRESH, loadStamped(-25 * hour, true));
        assertEquals(PlaylistStatus.STALE, loadStamped(hour, false));
    }

    /** LOAD of a playlist stamped that far from now, with the default max age (a day) or any age. */
    private PlaylistStatus loadStamped(long offsetMillis, boolean anyAge) throws Exception {
        write(playlist(2), "p.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path("p.json")), StandardCharsets.UTF_8));
        // Overwrites the stamp that the write gave the file, so the age check sees now plus
        // offsetMillis.
        json.put("timestamp", System.currentTimeMillis() + offsetMillis);
        Files.write(path("p.json"), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent load = Audio437671_PlaylistManager.createLoadIntent(host.app, "p.json");
        if (!anyAge) {
            // Without this extra the manager uses its default maximum age.
            load.removeExtra("com.talveno.urlwabil.PlaylistManager.extra.MAX_AGE_MILLISECS");
        }
        return run(host, load);
    }

    @Test
    public void nextPreviousAndShuffleFollowTheRepeatMode() {
        Playlist list = playlist(3);
        // From the initial position next lands on index 0, and previous from 0 wraps to the last
        // index, 2.
        assertTrue(list.next(Playlist.PlaylistSource.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            list.repeatMode = mode;
            list.setCurrentIndex(2);
            // At the last track an automatic advance wraps to 0 only under ALL_TRACKS; every other
            // mode returns false and leaves the index at 2.
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(wraps, list.next(Playlist.PlaylistSource.AUTOMATIC));
            assertEquals(wraps ? 0 : 2, list.getCurrentIndex());
        }
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(2);
        // A manual next ignores repeat OFF and wraps from the last track to the first.
        assertTrue(list.next(Playlist.PlaylistSource.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> order = list.shuffleOrder;
        assertTrue(order.size() == 3 && order.containsAll(Arrays.asList(0, 1, 2)));
        // Navigation follows the shuffle order, not the indexes: from order[1] the next track is
        // order[2], and under repeat OFF an automatic next past the end of the order fails.
        list.setCurrentIndex(order.get(1));
        list.next(Playlist.PlaylistSource.MANUAL);
        assertEquals(order.get(2), (Integer) list.getCurrentIndex());
        assertFalse(list.next(Playlist.PlaylistSource.AUTOMATIC));
        // With three tracks, the three previous steps go to order[1], then order[0], then wrap
        // back to order[2].
        list.previous();
        list.previous();
        list.previous();
        assertEquals(order.get(2), (Integer) list.getCurrentIndex());

        Playlist empty = playlist(0);
        // Both calls must fail; the || still runs previous because next returned false.
        assertFalse(empty.next(Playlist.PlaylistSource.MANUAL) || empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void expansionReplacesEachFeedWithItsEpisodes() throws Exception {
        try (TestServer server = new TestServer(0)) {
            server.serve("/feed.xml", 200, "application/rss+xml", feed(2))
                    .serve("/bad.xml", 200, "text/html", "<html><p>".getBytes(StandardCharsets.UTF_8));
            // One plain asset and three podcast entries: a feed that is served, a path the server
            // doesn't serve, and HTML that is not a feed.
            String[] files = {"a.wav", server.url("/feed.xml"), server.url("/gone.xml"), server.url("/bad.xml")};
            String[] names = {"A", "Feed", "Gone", "Bad"};
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
            Playlist list = expander.expand(files, names, names, new String[] {"asset", "podcast", "podcast", "podcast"})
                    .build();
            assertEquals(Playlist.PlaylistExpander.PlaylistExpanderState.DONE, expander.state);
            // Only the asset and the good feed's two episodes remain. Each feed entry is replaced
            // by its episodes as URL items, the failing feeds and the item without audio are
            // dropped, and the expander still ends in DONE.
            assertEquals(Arrays.asList(new AudioItem("a.wav", "A", "A", AudioItem.Type.ASSET),
                    new AudioItem("http://localhost/e1.wav", "Episode 1", "Part 1", AudioItem.Type.URL),
                    new AudioItem("http://localhost/e2.wav", "Episode 2", "Part 2", AudioItem.Type.URL)),
                    list.items);
        }
    }
}
