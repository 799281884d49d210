/*
 * Robolectric tests of the audio cache, driven through the Audio437671 screen. They cover saving
 * with a progress notification, download and play, cancel, delete, refused answers, and cache map
 * files that are merged on start or corrected on reconnect. A TestServer on port 8765 serves the
 * uris the rows use. ShadowMediaPlayer records every data source handed to a player, so a test can
 * tell whether a saved file or the stream was played. Each test calls open() itself, after putting
 * in place any server and cache files it needs.
 */
package com.talveno.urlwabil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * These are served by the TestServer(8765) instances below, and the screen's row 1 plays
     * TRACK.
     */
    private static final String TRACK = "http://localhost:8765/track.wav";
    private static final String EPISODE = "http://localhost:8765/episode1.wav";
    private static final String EPISODE2 = "http://localhost:8765/episode2.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved tracks land in this directory, and the tests check its file count and contents.
     */
    private final File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    private ServiceHost host;
    private ActivityController<Audio437671> controller;
    private Audio437671 activity;
    private AudioCacheService cache;
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void freshProcess() {
        // Every source given to a MediaPlayer is recorded and reports a 1000 ms duration with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    private DataSource lastPlayed() {
        return played.get(played.size() - 1);
    }

    private void open() {
        // settle() runs before get(), so that AudioCacheService exists by the time it is fetched
        // from the host.
        host = new ServiceHost();
        controller = Robolectric.buildActivity(Audio437671.class).setup();
        activity = controller.get();
        host.settle();
        cache = host.get(AudioCacheService.class);
    }

    static HttpHandler halted(int size, CountDownLatch release) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, size);
            // The first chunk is 2 MiB plus 64 KiB, or 2,162,688 bytes. That passes the 2 MiB
            // progress interval of a 3 or 5 MiB download, so one progress report can arrive while
            // the handler waits.
            int first = (2 << 20) + (64 << 10);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[first]);
                out.flush();
                // The result of await is ignored, so after 20 s without a release the rest of the
                // body is sent anyway.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[size - first]);
            } catch (IOException | InterruptedException e) {
                exchange.close();
            }
        };
    }

    static List<Intent> capture(String action) {
        // The list fills as the main looper delivers local broadcasts. CATEGORY_DEFAULT is added
        // so that intents carrying that category still match.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    private Notification awaitProgress() throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 400 times with 25 ms sleeps, about 10 s, idling the main looper each time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            // a download's progress names its file; a new download's first notification does not
            if (shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                    && TextUtils.equals("track.wav", shown.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                return shown;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no download progress shown");
    }

    @Test
    public void saveDownloadsTheTrackWithProgress() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The halted handler keeps the 3 MiB download open, so the notification can be read
        // mid-transfer.
        try (TestServer server = new TestServer(8765).serve("/track.wav", halted(3 << 20, release))) {
            open();
            Ui.contextMenu(activity, 1, "Save");
            host.deliver();
            Notification progress = awaitProgress();
            assertEquals("audio_cache", progress.getChannelId());
            // The progress maximum is the Content-Length, 3 MiB = 3,145,728 bytes.
            assertEquals(3 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // Releasing the latch lets the body finish, and settle() then runs the rest of the
            // download.
            release.countDown();
            host.settle();
        }
        File file = new File(music, "track.wav");
        assertEquals(3 << 20, file.length());
        assertEquals(file.getPath(), cache.getPath(TRACK));
        assertTrue(cache.getItem(TRACK).saved);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(TRACK).status);
        // The persisted audio_cache.dat must record the track too, not only the service's
        // in-memory map.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(TRACK));
        // a saved track is not fetched again, and the service leaves the foreground
        assertTrue(cache.download(TRACK));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayStartsTheTrack() throws Exception {
        // A 4096-byte body finishes at once, so a single settle() covers both the download and
        // playback.
        try (TestServer server = new TestServer(8765).serve("/track.wav", 200, "audio/wav", new byte[4096])) {
            open();
            Ui.contextMenu(activity, 1, "Download and play");
            host.settle();
        }
        AudioService audio = host.get(AudioService.class);
        assertTrue(cache.isCached(TRACK));
        assertEquals(TRACK, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        File saved = new File(cache.getPath(TRACK));
        // The player was given the saved file's path, not the uri.
        assertEquals(DataSource.toDataSource(saved.getPath()), lastPlayed());
        assertFalse(audio.isStreaming());

        // Once the saved file is deleted, "Play saved" falls back to streaming the uri.
        assertTrue(saved.delete());
        Ui.contextMenu(activity, 1, "Play saved");
        host.settle();
        assertEquals(DataSource.toDataSource(TRACK), lastPlayed());
        assertTrue(audio.isStreaming());
    }

    @Test
    public void downloadAndPlayWaitsForTheExpandedPlaylist() throws Exception {
        // Only the feed and episode2.wav are served, and EPISODE2 is the track that must end up
        // playing.
        byte[] feed = Files.readAllBytes(new File("stubs/server/feed.xml").toPath());
        try (TestServer server = new TestServer(8765).serve("/feed.xml", 200, "application/rss+xml", feed)
                .serve("/episode2.wav", 200, "audio/wav", new byte[4096])) {
            open();
            // With no saved playlist file, the playlist cannot be restored from disk.
            app.deleteFile("Audio437671_playlist.json");
            // a service restarted by the system holds no playlist
            host.get(AudioService.class).setPlaylist(null);
            Ui.contextMenu(activity, 4, "Download and play");
            host.settle();
        }
        AudioService audio = host.get(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(EPISODE2, audio.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The latch sits in an array slot so that the handler, fixed when the server starts, reads
        // the latch of the current round.
        CountDownLatch[] release = new CountDownLatch[1];
        try (TestServer server = new TestServer(8765)
                .serve("/track.wav", exchange -> halted(5 << 20, release[0]).handle(exchange))) {
            open();
            // from the screen, then a cancel with no extras, which stops whatever runs
            for (boolean fromScreen : new boolean[] {true, false}) {
                // Each round gets a new latch, because the previous round's latch was already
                // counted down.
                release[0] = new CountDownLatch(1);
                Ui.contextMenu(activity, 1, "Save");
                host.deliver();
                awaitProgress();
                if (fromScreen) {
                    Ui.contextMenu(activity, 1, "Cancel download");
                } else {
                    app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
                }
                host.deliver();
                // The server is released only after the cancel has been delivered, so the download
                // is still running when the cancel arrives.
                release[0].countDown();
                host.settle();
                assertEquals(CacheItem.Status.CANCELLED, cache.getItem(TRACK).status);
                assertFalse(cache.isCached(TRACK));
                // The music directory is empty, so neither the track nor a part file was left
                // behind.
                assertEquals(0, music.list().length);
            }
        }
    }

    @Test
    public void deleteRemovesTheSavedFile() throws Exception {
        try (TestServer server = new TestServer(8765).serve("/track.wav", 200, "audio/wav", new byte[4096])) {
            open();
            Ui.contextMenu(activity, 1, "Save");
            host.settle();
        }
        File file = new File(cache.getPath(TRACK));
        assertTrue(file.exists());
        Ui.contextMenu(activity, 1, "Delete");
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.getItem(TRACK).saved);
        // Delete clears saved and sets the status back to READY. The entry itself stays.
        assertEquals(CacheItem.Status.READY, cache.getItem(TRACK).status);
    }

    @Test
    public void refusedDownloadEndsInError() throws Exception {
        List<Intent> errors;
        // Single-element arrays let the handler's answer change between the two saves.
        String[] answer = {"text/plain"};
        int[] status = {404};
        try (TestServer server = new TestServer(8765).serve("/track.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", answer[0]);
            // The declared length of 5 is the length of "<p/>\n".
            exchange.sendResponseHeaders(status[0], 5);
            exchange.getResponseBody().write("<p/>\n".getBytes());
            exchange.close();
        })) {
            open();
            errors = capture("com.talveno.urlwabil.AudioCache.broadcast.ERROR");
            Ui.contextMenu(activity, 1, "Save");
            host.settle();
            assertEquals(CacheItem.Status.ERROR, cache.getItem(TRACK).status);
            // The second answer has status 200 but an HTML type, and it must be refused for that
            // type.
            answer[0] = "text/html; charset=utf-8";
            status[0] = 200;
            Ui.contextMenu(activity, 1, "Save");
            host.settle();
        }
        assertEquals(CacheItem.Status.ERROR, cache.getItem(TRACK).status);
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(errors.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // Neither refused answer left a file in the music directory.
        assertEquals(0, music.list().length);
    }

    private static AudioCacheMap entry(String key, CacheItem.Status status, boolean saved) {
        // Builds a one-entry map in memory, with a file name from createFileName(key), ready to
        // merge or save.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(key, status);
        map.setSaved(key, saved);
        map.setFileName(key, map.createFileName(key));
        return map;
    }

    @Test
    public void cacheFilesSurviveAndMerge() throws Exception {
        entry(TRACK, CacheItem.Status.DOWNLOADED, true).save(app, "audio_cache.dat");
        // A second map file, named after Audio437671, is seeded alongside audio_cache.dat.
        entry(EPISODE, CacheItem.Status.CANCELLED, false).save(app, "Audio437671_cache.dat");
        try (TestServer server = new TestServer(8765).serve("/episode1.wav", 200, "audio/wav", new byte[4096])) {
            open();
            assertTrue(cache.isCached(TRACK));
            assertEquals(CacheItem.Status.CANCELLED, cache.getItem(EPISODE).status);
            // After open, both files' entries are in the service's map and the second file is
            // gone.
            assertFalse(app.getFileStreamPath("Audio437671_cache.dat").exists());

            Intent download = new Intent(app, FileDownloader.class);
            download.putExtra(FileDownloader.EXTRA_FROM_URI, EPISODE);
            download.putExtra(FileDownloader.EXTRA_TO_PATH, new File(app.getFilesDir(), "episode1.wav").getPath());
            // This extra names another map file, and the finished download is recorded there.
            download.putExtra("com.talveno.urlwabil.extra.AUDIO_CACHE_FILENAME", "Other_cache.dat");
            app.startService(download);
            host.settle();
        }
        assertTrue(AudioCacheMap.load(app, "Other_cache.dat").isCached(EPISODE));
    }

    @Test
    public void syncOnReconnectCorrectsEntries() throws Exception {
        // Seeds mixed states: TRACK marked saved, intro.wav left PLAYING, EPISODE QUEUED, and
        // EPISODE2 marked saved.
        AudioCacheMap map = entry(TRACK, CacheItem.Status.DOWNLOADED, true);
        map.merge(entry("intro.wav", CacheItem.Status.PLAYING, false));
        map.merge(entry(EPISODE, CacheItem.Status.QUEUED, false));
        map.merge(entry(EPISODE2, CacheItem.Status.DOWNLOADED, true));
        map.save(app, "audio_cache.dat");
        music.mkdirs();
        // Only episode2.wav is put on disk, one byte long. No track.wav exists.
        Files.write(new File(music, "episode2.wav").toPath(), new byte[1]);
        byte[] feed = Files.readAllBytes(new File("stubs/server/feed.xml").toPath());
        try (TestServer server = new TestServer(8765).serve("/feed.xml", 200, "application/rss+xml", feed)
                .serve("/episode1.wav", 200, "audio/wav", new byte[4096])) {
            open();
            // Stopping and restarting the activity triggers the resync under test.
            controller.stop();
            controller.restart();
            host.settle();
        }
        // TRACK loses saved because its file is missing, and EPISODE2 keeps it. The stale PLAYING
        // becomes STOPPED, and the QUEUED EPISODE is downloaded into the music directory.
        assertFalse(cache.getItem(TRACK).saved);
        assertTrue(cache.getItem(EPISODE2).saved);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem("intro.wav").status);
        assertTrue(cache.isCached(EPISODE));
        assertTrue(new File(music, "episode1.wav").exists());
    }
}
