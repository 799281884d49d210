/*
 * Opens the track info dialog from a row's context menu and checks what it shows in five cases: an
 * asset with metadata, a URL track with only a year, a track whose metadata cannot be read, a
 * cancelled lookup, and a live stream whose station page comes from a local server. Each test gets
 * a fresh host and activity from the field initializers. trackInfo settles services before and
 * after picking the menu entry so that the lookup has finished. Metadata comes from Robolectric's
 * metadata retriever shadow, keyed by data source.
 */
package com.talveno.urlwabil;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.google.common.util.concurrent.Uninterruptibles;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Created before the activity so that its bindService calls find the services.
     */
    private final ServiceHost host = new ServiceHost();
    private final Audio437671 activity = Robolectric.buildActivity(Audio437671.class).setup().get();
    /**
     * Holds the lookup in cancellingProgressStopsTheLookup; it is counted down again after each
     * test so no worker stays blocked.
     */
    private final CountDownLatch reading = new CountDownLatch(1);

    @After
    public void resetSources() {
        reading.countDown();
        DataSource.reset();
    }

    private Dialog trackInfo(int row) {
        host.settle();
        Ui.contextMenu(activity, row, "Track info");
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for a row that is not visible, so a hidden row compares equal to null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAssetShowsItsMetadata() {
        // Maps every file descriptor source to the key intro, so the asset on row 0 finds the
        // metadata stored under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "intro");
        ShadowMediaMetadataRetriever.addMetadata("intro", METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("intro", METADATA_KEY_ALBUM, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata("intro", METADATA_KEY_YEAR, "1999");
        Dialog info = trackInfo(0);
        assertTrue(info.isShowing());
        assertEquals("Intro", text(info, R.id.title_text));
        assertEquals("Ann", text(info, R.id.artist_text));
        assertEquals("Quiet", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("A second of silence from the app's assets", text(info, R.id.description_text));
    }

    @Test
    public void infoDialogHidesRowsWithoutValue() {
        // Only the year is known for the URL track on row 1, so the artist, album and station rows
        // must be gone.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/track.wav", METADATA_KEY_YEAR, "2001");
        Dialog info = trackInfo(1);
        assertEquals("2001", text(info, R.id.year_text));
        for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.artist_text,
                R.id.album_heading, R.id.album_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void unreadableTrackInfoSaysSo() {
        // setDataSource for this URL throws, so the lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/track.wav"),
                new IllegalArgumentException());
        // The progress dialog stays the latest one because no info dialog is opened after the
        // failure.
        assertTrue(trackInfo(1) instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingProgressStopsTheLookup() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // Blocks the lookup until the test counts down, so the progress dialog is still up
            // when it is cancelled.
            Uninterruptibles.awaitUninterruptibly(reading);
            return "intro";
        });
        host.settle();
        Ui.contextMenu(activity, 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Released only after the cancel has run, so the result arrives too late and no new dialog
        // may follow.
        reading.countDown();
        host.settle();
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void trackInfoOfLiveStreamShowsStation() throws Exception {
        try (TestServer server = new TestServer(8765)) {
            server.serve("/7.html", 200, "text/html",
                    "<html><body>3,1,12,100,5,128,Song A, Part 1</body></html>".getBytes("UTF-8"));
            Dialog info = trackInfo(2);
            assertEquals("Live radio\n\nSong A, Part 1", text(info, R.id.title_text));
            assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 12\nMax listeners: 100\n"
                    + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void unparseableStationPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        try (TestServer server = new TestServer(8765)) {
            server.serve("/7.html", exchange -> {
                asked.incrementAndGet();
                // The word many in the bitrate field leaves the page unparseable.
                byte[] body = "<html>3,1,12,100,5,many,Song</html>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            for (int i = 0; i < 2; i++) {
                Dialog info = trackInfo(2);
                assertTrue(info.isShowing());
                assertEquals("Live radio", text(info, R.id.title_text));
                assertEquals(null, text(info, R.id.shoutcast_text));
                info.dismiss();
            }
            // Two dialogs were opened but the page was fetched only once, so a failed parse is
            // remembered.
            assertEquals(1, asked.get());
        }
    }

    @Test
    public void glideTakesConfigurationFromManifest() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format set through the manifest's Glide configuration is read through
        // reflection.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
