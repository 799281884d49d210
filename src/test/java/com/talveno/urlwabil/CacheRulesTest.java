/*
 * Robolectric tests of the download and cache rules. They cover AudioCacheMap persistence and
 * merge, how often FileDownloader broadcasts progress, UrlDownloader refusing an answer outside
 * 2xx, and which cancel intents stop a running FileDownloader. Downloads all target one file in
 * the app's files directory and are served by a local TestServer. Each test starts with a new
 * ServiceHost.
 */
package com.talveno.urlwabil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File to = new File(app.getFilesDir(), "to.wav");
    private ServiceHost host;

    @Before
    public void freshProcess() {
        // Replaced before every test so that no two tests share a host.
        host = new ServiceHost();
    }

    private Intent download(String uri, long timestamp) {
        // Every request built here writes to the shared target file. Callers add ACTION_CANCEL to
        // turn it into a cancel request carrying the same extras.
        return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
    }

    @Test
    public void mapFileRoundTripAndMerge() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        map.setProgress("a", 42);
        map.setFileName("a", "a.wav");
        map.setSaved("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        map.save(app, "m.dat");
        AudioCacheMap read = AudioCacheMap.load(app, "m.dat");
        assertEquals(CacheItem.Status.DOWNLOADING, read.getStatus("a"));
        assertEquals(42, read.getItem("a").progress);
        assertEquals(new File(read.getDirectory(), "a.wav").getPath(), read.getPath("a"));
        // "a", which has a file name and the saved flag, counts as cached, while "b", which has
        // only a status, does not.
        assertTrue(read.isCached("a"));
        assertFalse(read.isCached("b"));
        assertEquals(CacheItem.Status.QUEUED, read.getStatus("b"));

        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("b", CacheItem.Status.ERROR);
        other.setStatus("c", CacheItem.Status.READY);
        // Entries from other replace or add statuses: "b" becomes ERROR and "c" is added. "a",
        // which other lacks, keeps its cached state.
        read.merge(other);
        assertEquals(CacheItem.Status.ERROR, read.getStatus("b"));
        assertEquals(CacheItem.Status.READY, read.getStatus("c"));
        assertTrue(read.isCached("a"));
        try {
            // A missing map file throws FileNotFoundException instead of giving an empty map.
            AudioCacheMap.load(app, "absent.dat");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void progressComesEveryTwentiethButAtLeastTwoMegabytes() throws Exception {
        List<Intent> progress = CacheTest.capture(FileDownloader.BROADCAST_PROGRESS);
        try (TestServer server = new TestServer(0).serve("/", exchange -> {
            int size = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            exchange.sendResponseHeaders(200, size);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int sent = 0; sent < size; sent += 1 << 16) {
                    out.write(new byte[Math.min(1 << 16, size - sent)]);
                }
            }
        })) {
            for (int size : new int[] {3 << 20, 42 << 20}) {
                progress.clear();
                app.startService(download(server.url("/" + size), 0));
                host.settle();
                // For 3 MiB the interval is max(157286, 2097152) = 2097152. For 42 MiB it is
                // 44040192 / 20 = 2202009 after integer division.
                long interval = Math.max(size / 20, 2 << 20);
                long last = 0;
                for (Intent report : progress) {
                    long gap = report.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0) - last;
                    // A report fires on the first read that crosses the threshold, so each gap is
                    // at least one interval and falls short of one interval plus 8192.
                    assertTrue(gap + " after " + interval, gap >= interval && gap < interval + 8192);
                    assertEquals(size, report.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
                    last += gap;
                }
                // Less than one interval remains after the last report, so no report was skipped
                // at the end.
                assertTrue(size - last < interval);
            }
        }
    }

    @Test
    public void urlDownloaderRefusesAnAnswerOutsideTwoHundreds() throws Exception {
        try (TestServer server = new TestServer(0).serve("/moved", 300, "audio/wav", new byte[9])) {
            // The listener is null. The 300 status throws before the listener is used, so the
            // IOException is what surfaces.
            UrlDownloader.download(server.url("/moved"), to, "audio/*", null, null);
            fail();
        } catch (IOException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("300"));
        }
        // The status check runs before the part file is created, so neither the target nor its
        // part file exists.
        assertFalse(to.exists() || new File(to + ".part").exists());
    }

    @Test
    public void cancelMatchesTheRunningUriAndANotOlderTimestamp() throws Exception {
        List<Intent> cancelled = CacheTest.capture(FileDownloader.BROADCAST_CANCELLED);
        List<Intent> downloading = CacheTest.capture(FileDownloader.BROADCAST_DOWNLOADING);
        CountDownLatch release = new CountDownLatch(1);
        // The halted handler sends a first chunk and then waits on release, so the download is
        // still running when the cancels arrive.
        try (TestServer server = new TestServer(0).serve("/t", CacheTest.halted(3 << 20, release))) {
            String uri = server.url("/t");
            app.startService(download(uri, 1000));
            host.deliver();
            // Polls up to 400 times at 25 ms, about 10 s, idling the main looper so that the
            // DOWNLOADING broadcast is delivered.
            for (int i = 0; i < 400 && downloading.isEmpty(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            FileDownloader downloader = host.get(FileDownloader.class);
            // These three cancels must not match: the same uri with the older timestamp 999,
            // another uri with a newer timestamp, and an empty uri with 0.
            app.startService(download(uri, 999).setAction(FileDownloader.ACTION_CANCEL));
            app.startService(download(server.url("/u"), 2000).setAction(FileDownloader.ACTION_CANCEL));
            app.startService(download("", 0).setAction(FileDownloader.ACTION_CANCEL));
            host.deliver();
            assertEquals(0, cancelled.size());
            assertFalse(shadowOf(downloader).isStoppedBySelf());
            // The same uri with the equal timestamp 1000 matches, so the cancel is broadcast and
            // the service stops itself.
            app.startService(download(uri, 1000).setAction(FileDownloader.ACTION_CANCEL));
            host.deliver();
            assertFalse(cancelled.isEmpty());
            assertTrue(shadowOf(downloader).isStoppedBySelf());
            // Releasing the latch lets the handler finish before the server closes.
            release.countDown();
            host.settle();
        }
    }
}
