/*
 * onStartCommand maps each action to a player step. A PLAY for a playlist the service does not
 * hold yet is parked as a pending id and index, until the static playlist callbacks hand a
 * matching playlist to the running instance on the main thread. startTrack picks the source (an
 * asset, the saved file recorded in the "audio_cache.dat" map, or the remote uri) and prepares it
 * asynchronously; the listeners then start, advance or stop playback. setState mirrors every state
 * into the playlist and broadcasts it alongside track and position changes.
 */
package com.talveno.urlwabil;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, driven by the PLAY, PAUSE, STOP, PREV and
 * NEXT actions, and reports its state through local broadcasts.
 */
public class AudioService extends Service {

    public enum State { Stopped, Preparing, Playing, Paused }

    /** The running instance, reached by onPlaylistLoaded and onPlaylistExpanded. */
    private static volatile AudioService instance;

    /**
     * Position in milliseconds that the next prepared track seeks to; used only while
     * continuePlayback is set.
     */
    public int startPosition;

    /**
     * Set through setContinuePlayback and cleared by the first prepared track, so only one track
     * resumes part-way.
     */
    private boolean continuePlayback;
    private Playlist playlist;
    private State state = State.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /** The item loaded into the player, so a paused track resumes only if it is still there. */
    private AudioItem playingItem;
    /** True while the player holds the saved copy of a remote track. */
    private boolean playingSaved;
    /**
     * Id and index of a track requested for a playlist not yet held, kept until a matching
     * playlist arrives through setPlaylist; a null id means nothing is pending.
     */
    private String pendingPlaylistId;
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the static playlist callbacks can reach this running service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if no newer instance has replaced it.
        if(instance == this) {
            instance = null;
        }
        if(player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if(getPlayAction().equals(action)) {
            handlePlay(intent);
        }
        else if(getPauseAction().equals(action)) {
            // Pause applies only while Playing; a track still Preparing is not paused.
            if(state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if(getStopAction().equals(action)) {
            stop();
        }
        else if(getPrevAction().equals(action)) {
            // A track starts only when the playlist actually moves; at an edge nothing changes.
            if(playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        else if(getNextAction().equals(action)) {
            // MANUAL marks a user skip, while the completion listener passes AUTOMATIC.
            if(playlist != null && playlist.next(Playlist.PlaylistSource.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void handlePlay(Intent intent) {
        int current = playlist != null ? playlist.getCurrentIndex() : -1;
        int index = intent.getIntExtra("com.talveno.urlwabil.extra.TRACK_INDEX", -1);
        if(index == -1) {
            // Without a TRACK_INDEX extra the current track is used, or 0: with no playlist the
            // index becomes 0, and with current index 3 it stays 3.
            index = current != -1 ? current : 0;
        }
        String playlistId = intent.getStringExtra("com.talveno.urlwabil.extra.PLAYLIST_ID");
        // A different playlist id, or none held yet, defers playback. The id and index are stored
        // and the caller's load intent is sent, and playPending starts the track once that
        // playlist reaches the service.
        if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Play once the playlist manager reports this playlist
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra("com.talveno.urlwabil.extra.PLAYLIST_LOAD_INTENT");
            if(loadIntent != null) {
                try {
                    loadIntent.send();
                } catch(PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // From here the request targets the held playlist, so any earlier pending request is
        // dropped.
        pendingPlaylistId = null;
        // Playback resumes only when paused on the same index with an equal item; otherwise the
        // track restarts from the beginning.
        if(state == State.Paused && playlist != null && playlist.isCurrentIndex(index)
                && AudioItem.isSameItem(playlist.getItem(index), playingItem)) {
            player.start();
            setState(State.Playing);
        }
        else {
            startTrack(index);
        }
    }

    /** Resets the player and prepares the track at index; it starts once prepared. */
    private void startTrack(int index) {
        // A missing playlist or invalid index returns without changing state or broadcasting.
        if(playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The current index is set first so that fail() and the broadcasts below name this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        playingItem = item;
        // One player is created with its listeners on first use and then reused through reset().
        if(player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        }
        else {
            player.reset();
        }
        try {
            if(item.isAsset()) {
                // Asset paths are relative to the playlist's folder in the app's assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                // The saved copy in the screen's cache, when its file is still there
                AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
                // With no registered map or no cached entry the path is empty, new File("") does
                // not exist, and the uri is streamed; playingSaved then stays false for
                // isStreaming.
                File saved = new File(cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "");
                playingSaved = saved.exists();
                player.setDataSource(playingSaved ? saved.getPath() : item.uri);
            }
        } catch(IOException | IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Broadcast order is STATE_CHANGED with Preparing, then TRACK_CHANGED, then
        // NOW_PLAYING_TEXT_CHANGED; playback starts later in preparedListener once prepareAsync
        // completes.
        setState(State.Preparing);
        broadcast(newIntent("com.talveno.urlwabil.broadcast.TRACK_CHANGED"));
        Intent text = newIntent("com.talveno.urlwabil.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.talveno.urlwabil.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);
        player.prepareAsync();
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // The seek applies once: clearing the flag makes later tracks start at 0.
            if(continuePlayback) {
                mp.seekTo(startPosition);
                continuePlayback = false;
            }
            mp.start();
            setState(State.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if(playlist == null) {
                stop();
            }
            else if(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
                startTrack(playlist.getCurrentIndex());
            }
            else if(playlist.next(Playlist.PlaylistSource.AUTOMATIC)) {
                startTrack(playlist.getCurrentIndex());
            }
            else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled; returning false would make MediaPlayer
            // call the completion listener, which would advance the playlist after a failure.
            mp.reset();
            fail();
            return true;
        }
    };

    private void stop() {
        if(player != null) {
            // reset keeps the player for reuse by startTrack; playingItem is left as it is.
            player.reset();
        }
        setState(State.Stopped);
        // Position 0 is broadcast so listeners clear their progress.
        Intent position = newIntent("com.talveno.urlwabil.broadcast.POSITION_CHANGED");
        position.putExtra("com.talveno.urlwabil.extra.SEEK_POSITION", 0);
        broadcast(position);
    }

    private void fail() {
        setState(State.Stopped);
        Intent error = newIntent("com.talveno.urlwabil.broadcast.ERROR");
        error.putExtra("com.talveno.urlwabil.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
        broadcast(error);
    }

    private void setState(State newState) {
        state = newState;
        if(playlist != null) {
            // Copied into the playlist so its holders see the player state without asking the
            // service.
            playlist.playerState = newState;
        }
        Intent intent = newIntent("com.talveno.urlwabil.broadcast.STATE_CHANGED");
        // The state travels as its enum name, for example "Playing".
        intent.putExtra("com.talveno.urlwabil.extra.STATE", newState.name());
        intent.putExtra("com.talveno.urlwabil.extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private Intent newIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so receivers' filters must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    /** Called by the playlist manager (on its worker thread) when it has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist loaded) {
        playPending(loaded);
    }

    /** Called by the playlist manager when it has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist expanded) {
        playPending(expanded);
    }

    private static void playPending(final Playlist loaded) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // instance is read when the runnable runs, so a service destroyed in between is
                // skipped.
                AudioService service = instance;
                // An expanded playlist is reported before expansion: it may not hold the track yet
                if(service != null && loaded != null && service.holdsPendingTrack(loaded)) {
                    service.setPlaylist(loaded);
                }
            }
        };
        // The playlist hand-over always runs on the main thread: directly when already there,
        // otherwise posted to it.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        }
        else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    private boolean holdsPendingTrack(Playlist playlist) {
        // True only for a pending request whose id equals the playlist's and whose index is valid
        // in it.
        return pendingPlaylistId != null && pendingPlaylistId.equals(playlist.id) && playlist.isValidIndex(pendingIndex);
    }

    /** Plays the pending track once a playlist with its id and index arrives. */
    public void setPlaylist(Playlist playlist) {
        // The playlist is replaced even when nothing is pending, and its playerState is synced to
        // the service's state.
        this.playlist = playlist;
        if(playlist != null) {
            playlist.playerState = state;
            if(holdsPendingTrack(playlist)) {
                // The pending id is cleared before starting, so the same request cannot start
                // twice.
                pendingPlaylistId = null;
                startTrack(pendingIndex);
            }
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A PODCAST with an https uri and no saved copy counts as streaming; the same item played
        // from its saved file does not.
        return state != State.Stopped && item != null && !item.isAsset() && !playingSaved
                && (item.type.isLiveStream() || item.hasShareableUrl());
    }

    public boolean hasCurrentTrack() {
        return state != State.Stopped && getCurrentItem() != null;
    }

    public int getPosition() {
        // Returns -1 while Stopped or Preparing, so the player is queried only when it holds a
        // prepared track.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if(isPlaying() || isPaused()) {
            player.seekTo(ms);
        }
        // The position broadcast goes out even when nothing was seeked, for example while stopped.
        Intent intent = newIntent("com.talveno.urlwabil.broadcast.POSITION_CHANGED");
        intent.putExtra("com.talveno.urlwabil.extra.SEEK_POSITION", ms);
        broadcast(intent);
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // Returns "" when there is no current item or it has no title.
        return item != null && item.title != null ? item.title : "";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Stored both here and in the playlist; getRepeatMode prefers the playlist's value and
        // falls back to this field when no playlist is held.
        this.repeatMode = repeatMode;
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * onStartCommand compares incoming intents against these action strings.
     */
    public String getPlayAction() {
        return "com.talveno.urlwabil.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.talveno.urlwabil.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.talveno.urlwabil.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.talveno.urlwabil.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.talveno.urlwabil.audio.action.NEXT";
    }
}
