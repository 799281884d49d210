/*
 * Robolectric tests of playback through the Audio437671 screen and AudioService. They cover row
 * taps, control buttons, menu items, the seek bar, completion under repeat and shuffle, share
 * text, player errors, and a service that starts without its playlist. Every source gets a 3000 ms
 * duration. A local receiver records each playback broadcast as its action suffix plus any STATE
 * extra, so tests compare exact sequences. Each helper performs one UI action and then calls
 * host.deliver(), and virtual time moves only through idle(ms).
 */
package com.talveno.urlwabil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefixes of the broadcast actions and extras. The receiver strips B to record short names.
     */
    private static final String B = "com.talveno.urlwabil.broadcast.";
    private static final String X = "com.talveno.urlwabil.extra.";
    private final List<DataSource> sources = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private ServiceHost host;
    private Audio437671 activity;

    @Before
    public void open() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            // With no preparation delay, a track ends once idle() passes 3000 ms.
            return new MediaInfo(3000, 0);
        });
        host = new ServiceHost();
        activity = Robolectric.buildActivity(Audio437671.class).setup().get();
        host.settle();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                String extra = i.getStringExtra(X + "STATE");
                // The recorded entry is the action minus the prefix, followed by a space and the
                // STATE extra when present, for example "STATE_CHANGED Paused".
                sent.add(i.getAction().substring(B.length()) + (extra != null ? " " + extra : ""));
            }
        }, filter);
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    private void tap(int row) {
        Ui.row(activity, row).performClick();
        host.deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    private void row(int row, String entry) {
        Ui.contextMenu(activity, row, entry);
        host.deliver();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due. This moves the
        // playback position and triggers completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String shared() {
        // Reads the text of the next started activity, which is the share intent.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private Intent play(String playlistId) {
        Intent load = Audio437671_PlaylistManager.createLoadIntent(activity, "Audio437671_playlist.json");
        // Builds a play command for track index 1 with the given playlist id and a PendingIntent
        // that loads the saved playlist file. pendingPlaylistPlaysOnceLoaded shows that it plays
        // only when the id matches.
        return new Intent(service().getPlayAction(), null, activity, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1)
                .putExtra(X + "PLAYLIST_ID", playlistId)
                .putExtra(X + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(activity, 0, load, PendingIntent.FLAG_IMMUTABLE));
    }

    private int last() {
        return service().getPlaylist().size() - 1;
    }

    @Test
    public void tapRowPlaysAssetOrUri() {
        tap(0);
        assertEquals("Intro", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(3000, bar.getMax());
        // After 1100 ms the bar has passed 1000, and the clock reads 0:01 because 1100 ms
        // truncates to 1 s.
        idle(1100);
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        tap(1);
        assertEquals("Sample track", text(R.id.track_title));
        assertEquals(DataSource.toDataSource("http://localhost:8765/track.wav"), sources.get(sources.size() - 1));
        assertEquals(AudioService.State.Playing, service().getState());
    }

    @Test
    public void controlButtonsAndMenuStop() {
        click(R.id.play);
        assertEquals("Intro", text(R.id.track_title));
        // One play click yields exactly this broadcast order.
        assertEquals(List.of("STATE_CHANGED Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "STATE_CHANGED Playing"), sent);
        assertEquals(AudioService.State.Playing, service().getPlaylist().playerState);
        idle(1000);
        sent.clear();
        click(R.id.pause);
        // A second pause, sent as a service intent after the button, still yields only one Paused
        // broadcast.
        activity.startService(new Intent(service().getPauseAction(), null, activity, AudioService.class));
        host.deliver();
        assertEquals(List.of("STATE_CHANGED Paused"), sent);
        assertEquals(AudioService.State.Paused, service().getPlaylist().playerState);
        assertTrue(shown(R.id.play));
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current-time view changes visibility between two 500 ms steps, so it
        // blinks.
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
        int position = service().getPosition();
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        // Resuming continues from the paused position rather than restarting.
        assertTrue(service().getPosition() >= position);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.next);
        assertEquals("Sample track", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Intro", text(R.id.track_title));
        sent.clear();
        menu(R.id.stop);
        // Stop sends one state change and then a position update, and the clock resets to 0:00.
        assertEquals(List.of("STATE_CHANGED Stopped", "POSITION_CHANGED"), sent);
        assertFalse(service().hasCurrentTrack());
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void dragSeekBarSeeks() {
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Touching at 60% of the width sets progress to about 1800 of 3000. The clock then reads
        // 0:01 after truncation.
        float x = bar.getWidth() * 0.6f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
        host.deliver();
        assertTrue(bar.getProgress() > 1000);
        assertEquals(bar.getProgress(), service().getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void nextTrackStartsWhenOneEnds() {
        tap(0);
        // 3100 ms passes the 3000 ms duration, so completion moves on to row 1.
        idle(3100);
        assertEquals("Sample track", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service().getState());
    }

    @Test
    public void shareSendsWhatPlays() {
        menu(R.id.share);
        // Before anything has played, the share text names only Audio437671.
        assertEquals("Listening to Audio437671", shared());
        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Sample track http://localhost:8765/track.wav", shared());
        row(2, "Share");
        assertEquals("Listening to Live radio http://localhost:8765/stream.wav", shared());
    }

    @Test
    public void rowPauseStopResetActOnCurrentTrackOnly() {
        tap(0);
        // Row 1's context menu offers no Pause while row 0 is the one playing.
        assertFalse(Ui.contextMenuTitles(activity, 1).contains("Pause"));
        idle(1000);
        row(0, "Reset to beginning");
        // Checked as below 500 rather than exactly 0, to allow for time spent after the reset.
        assertTrue(service().getPosition() < 500);
        assertEquals("0:00", text(R.id.time_current));
        idle(1000);
        row(0, "Pause");
        assertEquals(AudioService.State.Paused, service().getState());
        row(0, "Stop");
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    @Test
    public void playerErrorShowsInTitle() {
        // The player throws when given the track uri, so preparing row 1 fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/track.wav"), new IOException());
        tap(1);
        assertEquals("Unable to play Sample track", text(R.id.track_title));
        assertEquals(AudioService.State.Stopped, service().getState());

        tap(0);
        // Reads the service's private player field and fires its error listener with what 1
        // (MEDIA_ERROR_UNKNOWN) and extra 0.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(service(), "player")).invokeErrorListener(1, 0);
        idle(10);
        assertEquals("Unable to play Intro", text(R.id.track_title));
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        // With repeat single, completion replays the same track: TRACK_CHANGED is sent again and
        // the title stays.
        menu(R.id.repeat_mode_single);
        tap(1);
        sent.clear();
        idle(3100);
        assertTrue(sent.contains("TRACK_CHANGED"));
        assertEquals("Sample track", service().getNowPlayingText());

        // With repeat all, completion wraps from the last row to the first.
        menu(R.id.repeat_mode_all);
        tap(last());
        idle(3100);
        assertEquals("Intro", service().getNowPlayingText());

        // With shuffle on, completion follows shuffleOrder, so playing its first entry ends on its
        // second.
        menu(R.id.shuffle_mode_on);
        List<Integer> order = service().getPlaylist().shuffleOrder;
        tap(order.get(0));
        idle(3100);
        assertEquals(order.get(1).intValue(), service().getPlaylist().getCurrentIndex());

        // With both modes off, finishing the last row stops playback and resets the clock to 0:00.
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        tap(last());
        idle(3100);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pendingPlaylistPlaysOnceLoaded() {
        // A play command with this id must start playback, while one for "elsewhere" must not.
        String id = service().getPlaylist().id;
        // a service restarted by the system holds no playlist
        AudioService fresh = Robolectric.buildService(AudioService.class).create().get();
        // The service is built directly, outside the host, and driven through onStartCommand with
        // start ids 1 and 2.
        fresh.onStartCommand(play("elsewhere"), 0, 1);
        host.settle();
        assertEquals(AudioService.State.Stopped, fresh.getState());
        fresh.onStartCommand(play(id), 0, 2);
        // It is still stopped right after the call, because playing waits for the playlist load
        // that settle() completes.
        assertEquals(AudioService.State.Stopped, fresh.getState());
        host.settle();
        assertEquals(AudioService.State.Playing, fresh.getState());
        assertEquals("Sample track", fresh.getNowPlayingText());
    }
}
