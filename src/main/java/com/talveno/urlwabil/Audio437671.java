/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * using a bar of play, pause, previous, next, seek, shuffle and repeat controls. onStart binds the
 * audio and cache services and registers three local broadcast receivers, and onStop saves the
 * playlist, cancels the cache sync task, unbinds and unregisters. A plain playlist is built from
 * resource arrays. An expandable one is loaded or expanded by Audio437671_PlaylistManager, which
 * reports back by broadcast, and the result is handed to the service. Context-menu actions set a
 * track as a system sound, share it, download, save, cancel or delete it through the cache
 * service, or open a track info dialog filled by a metadata task. Shuffle and repeat modes are
 * stored in shared preferences and read back whenever they are needed.
 */
package com.talveno.urlwabil;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Displays a list of audio tracks. */

public class Audio437671 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    /** Value that indicates it is not known which activity this is in the list of classes. */
    int activityIndex = -1;

    private static boolean enabled = true;

    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Background color of the music controls taken from the toolbar swatch. */
    private int controlsBackgroundColor;

    /** Broadcast manager responsible for all the local broadcasts in the app. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of the track info dialog (id 2), inflated once in onCreateDialog;
     * onPrepareDialog fills it and onSaveInstanceState reads the description's scroll offset from
     * it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. It is saved under "TrackInfoScrollY",
     * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfoDialog for
     * each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the data dialog 2 displays. showTrackInfoDialog sets them before
     * showDialog(2), they survive recreation through the instance bundle, and a null or empty
     * value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata dialog 3 is fetching. While non-null a lookup is pending or running; it
     * is saved as "GettingTrackInfo", and after recreation its presence makes onCreate treat track
     * info as in progress.
     */
    AudioItem pendingItem;
    /**
     * The running lookup (ShoutcastLookupTask, AssetMetadataTask or RemoteMetadataTask). It is
     * cleared when a result or error arrives, and cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    MetadataTask metadataTask;
    /**
     * URI of the stream whose SHOUTcast lookup last returned bad metadata; isNewMetadata compares
     * against it so the same stream is not queried again. Volatile so a write on one thread is
     * seen by a read on another.
     */
    volatile String lastBadStreamUri;
    String lookupErrorMessage;

    /**
     * playlistExpandable selects the PlaylistManager load and expand path instead of the resource
     * arrays; autoRefreshPending asks for track 0 to be played once the service and list are
     * ready; configChanging is true from onRetainCustomNonConfigurationInstance until the next
     * onPause.
     */
    private boolean playlistExpandable, autoRefreshPending, configChanging;

    /** Used to hold the playlist. */
    private Playlist playlist;

    /** Used to display the playlist. */
    protected RecyclerView recycler;

    /** Used to layout the items in the RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /** MenuItem used to refresh playlist. */
    private MenuItem refreshMenuItem;

    /** Refresh progress must be reactivated when refresh menu item becomes visible. */
    private boolean refreshProgressPending;

    /** True if a refresh menu item is placed on the toolbar. */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be showing. The dialog's OK and cancel handlers
     * clear it, it is saved across recreation, and when it is set at creation onCreate passes a
     * max age of 0 to loadPlaylist instead of one day.
     */
    boolean showingTrackInfo;

    /** Used to play songs. */
    private AudioService audioService;

    /**
     * Non-null exactly while registered with the broadcast manager; onStart checks it to avoid
     * registering twice and onStop nulls it after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same registration rule as audioServiceReceiver: non-null only between registration in
     * onStart and unregistration in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Same registration rule as the other receivers; it receives the load, expand, save and error
     * results of the playlist manager.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheController playbackCallback;

    /** Used to get cache info and save cache files as well as download files marked
     *  for caching. */
    private AudioCacheService cacheService;

    /** True while bound to the cache service. */
    private boolean cacheBound;

    /** Caching sync task returns a boolean flag indicating if base data changed. */
    private CacheSyncTask syncTask;

    /** Controls the position in the currently playing track. */
    private SeekBar seekBar;

    /** Displays current track position. */
    private TextView currentTimeView;

    /** Displays current track duration. */
    private TextView totalTimeView;

    /** Displays current track title. */
    private TextView titleView;

    /** Used to show/hide playback controls. */
    private ImageButton playButton, pauseButton;

    /** Status message shown as the track title. */
    private String statusText;

    /** Set if a permission needs to be requested for saving files. */
    private int pendingPermissionRequest = -1;

    /** If permission request is pending, holds the index of the track whose ringtone
     *  needs to be set. */
    private int pendingTrackIndex = -1;

    /** Player type read from the podcast preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Used to show toasts. */
    private Toast toast = null;

    /** Color of accented elements. */
    private int accentColor = 0xDFFFFFFF;

    /** Normal color of elements on the toolbar. */
    private int normalColor = 0xDFFFFFFF;

    /** True if has already bound to service. */
    private boolean serviceBound = false;

    /** True if in process of binding to service. */
    private boolean serviceBinding = false;

    /** True if setting a track as a ringtone is enabled in this activity. */
    private boolean ringtoneEnabled = true;

    /** True if setting a track as a notification sound is enabled in this activity. */
    private boolean notificationEnabled = true;

    /** True if setting a track as an alarm sound is enabled in this activity. */
    private boolean alarmEnabled = true;

    /** True if sharing a track is enabled in this activity. */
    private boolean shareEnabled = true;

    /** If true share action is also shown on the action bar. */
    private boolean shareActionShown = true;

    /** Used to make the current time indicator blink when the track is paused. */
    private boolean blinkVisible = false;

    /** Display rotation when the activity was created. */
    private int displayRotation = -1;

    /** Track to play once the service binds. */
    private int autoPlayTrack = -1;

    /** Posts work to the UI thread. */
    private final Handler handler = new Handler();

    /**
     * Runs in the background to bring the cache service's records in line with reality for each
     * playlist item. It checks that saved or downloaded files still exist, resumes queued
     * downloads when online, and, with a bound audio service, corrects playing, streaming and
     * paused statuses. It returns whether any record changed so that onPostExecute can redraw the
     * list. The cache service connection starts it and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity. It must be assigned before execute(), because doInBackground reads the
         * activity's playlist and services through it without a null check.
         */
        Audio437671 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true when any record is updated; the result decides whether onPostExecute
            // redraws the list.
            boolean changed = false;
            // Without both a playlist and a bound cache service nothing is checked, and the task
            // returns false.
            if(activity.playlist != null && activity.cacheService != null)
            {
                // A read-only mount still counts as available, because the checks below only test
                // whether files exist.
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                // Queued downloads are resumed only while the device reports a connection.
                boolean online = NetworkCheck.isOnline();
                AudioItem currentItem;
                int itemCount;
                // With a bound audio service, statuses are also reconciled against what the
                // service is actually playing. The else branch below runs only the file checks.
                if(activity.audioService != null)
                {
                    // When the service holds a different playlist, AudioItem.empty() is used as
                    // the current item, and playingThisPlaylist keeps the status updates below
                    // from touching this list.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if(playingThisPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    itemCount = activity.playlist.size();
                    // Checking isCancelled on every pass lets onStop's cancel(true) end the scan
                    // between items instead of finishing the whole list.
                    for(int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.uri;
                            boolean playingThisItem = false;
                            // An item counts as playing when both URIs are non-null and their
                            // normalized forms match ignoring case; for example, two URIs that
                            // differ only in letter case match.
                            if(currentItem != null && item.uri != null && currentItem.uri != null)
                                playingThisItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(currentItem.uri));
                            // Items the cache does not track skip the record fixes but still reach
                            // the playing-state update below.
                            if(activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A saved item whose file is missing, whose file name is empty, or
                                // whose storage is unavailable loses its saved flag. A file that
                                // still exists leaves the record unchanged.
                                if(cacheItem.saved)
                                {
                                    // Saved file has been deleted
                                    boolean fileFound = false;
                                    if(externalStorageAvailable && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        if(file.exists())
                                        {
                                            fileFound = true;
                                        }
                                    }
                                    if(!fileFound)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // May be saved to external storage
                                    boolean fileFound = false;
                                    // For a DOWNLOADED item, an existing file marks it as saved,
                                    // and a missing file resets its status to NONE. Either way
                                    // changed becomes true, so any DOWNLOADED item causes a
                                    // redraw.
                                    if(externalStorageAvailable && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        if(file.exists())
                                        {
                                            fileFound = true;
                                        }
                                    }
                                    if(fileFound)
                                    {
                                        activity.cacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    // Set in both outcomes above, because each of them writes to
                                    // the record.
                                    changed = true;
                                }
                                // Status is read from cacheItem, which was fetched before the
                                // updates above.
                                CacheItem.Status status = cacheItem.status;
                                // A QUEUED item is restarted only when online, downloadable and
                                // not a live stream; live streams and offline devices leave it
                                // queued.
                                if(online && status == CacheItem.Status.QUEUED)
                                {
                                    // Resume download
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING record for a track that the service
                                    // is not playing from this playlist is stale, so it is
                                    // downgraded to STOPPED.
                                    if((status == CacheItem.Status.PLAYING ||
                                            status == CacheItem.Status.STREAMING) &&
                                            (!playingThisPlaylist || !playingThisItem ))
                                    {
                                        // Not currently playing
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update based on audio service state
                            if(playingThisPlaylist && playingThisItem)
                            {
                                // For the track being played, the service decides the record:
                                // STREAMING or PLAYING by isStreaming, or PAUSED. A stopped
                                // service leaves the record as it is.
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Audio Service is not running
                    itemCount = activity.playlist.size();
                    // Without an audio service there is no playing state to compare against, so
                    // only the saved-file and downloaded-file checks from the first branch run.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    // Saved file has been deleted
                                    boolean fileFound = false;
                                    // Same existence test as above: storage mounted, a non-empty
                                    // file name, and the cache path present on disk.
                                    if (externalStorageAvailable && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        if (file.exists())
                                        {
                                            fileFound = true;
                                        }
                                    }
                                    if (!fileFound)
                                    {
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    // May be saved to external storage
                                    boolean fileFound = false;
                                    if (externalStorageAvailable && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String path = activity.cacheService.getPath(uri);
                                        File file = new File(path);
                                        if (file.exists())
                                        {
                                            fileFound = true;
                                        }
                                    }
                                    // As in the first branch, a found file marks the item saved
                                    // and a missing one resets it to NONE, and both count as a
                                    // change.
                                    if (fileFound)
                                    {
                                        activity.cacheService.setSaved(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The task is a raw AsyncTask; onPostExecute casts the result back to Boolean.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground returns a boxed Boolean inside an Object because the task is declared
            // with raw types.
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list untouched.
            if(!isCancelled())
            {
                // The list is rebound only when some record changed, so an unchanged cache causes
                // no redraw.
                if (changed && activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /** Blinks the current time indicator while the track is paused. */
    private BlinkHandler blinkTimer = new BlinkHandler(
            new Runnable()
            {
                // Each run shows or hides the current time view according to blinkVisible and then
                // inverts the flag, so successive runs alternate the indicator on and off.
                @Override
                public void run()
                {
                    // currentTimeView is only looked up by setCurrentTimeText, so until that has
                    // run a tick does nothing.
                    if(Audio437671.this.currentTimeView != null)
                    {
                        if(Audio437671.this.blinkVisible)
                            Audio437671.this.currentTimeView.setVisibility(View.VISIBLE);
                        else
                            Audio437671.this.currentTimeView.setVisibility(View.INVISIBLE);
                        Audio437671.this.blinkVisible = !Audio437671.this.blinkVisible;
                    }
                }
            });

    /** Runnable to control seek bar during playback. */
    private Runnable seekRunnable =
            new Runnable()
            {
                // Updates the seek bar and elapsed time from the service position, then reposts
                // itself one second later only while the service reports playing. Polling
                // therefore stops on its own after a pause or stop. updateControls starts it.
                @Override
                public void run()
                {
                    if(Audio437671.this.audioService != null)
                    {
                        int position;
                        if(Audio437671.this.seekBar != null)
                        {
                            position = Audio437671.this.audioService.getPosition();
                            // A position of -1 means the service has no position yet; the time
                            // text then shows 0:00 instead of a formatted value.
                            if (position != -1)
                            {
                                Audio437671.this.seekBar.setProgress(position);
                                Audio437671.this.setCurrentTimeText(
                                        TimeFormat.format(position));
                            }
                            else
                            {
                                Audio437671.this.seekBar.setProgress(position);
                                Audio437671.this.setCurrentTimeText("0:00");
                            }
                            // The repost is tied to isPlaying, so a paused service leaves no
                            // pending callback behind.
                            if (Audio437671.this.audioService.isPlaying())
                                Audio437671.this.seekBar.postDelayed(seekRunnable, 1000L);
                        }
                    }
                }
            };

    /** Called when connecting and disconnecting from the audio service. */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, marks it bound and updates the controls. It restarts
        // the blink if this playlist is paused, reconciles the activity's playlist with the
        // service's, and then handles any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is reached through the binder's serviceReference; the code below tests
            // audioService for null before using it.
            audioService = (AudioService) ((AudioServiceBinder)service).serviceReference.get();
            serviceBound = true;
            Audio437671.this.updateControls();

            // Start blink timer if applicable
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.State.Paused)
            {
                // Restores the paused indicator, which otherwise would not blink after the
                // activity is recreated during a pause.
                startBlink();
            }

            // Transfer playlist to AudioService if the service lost it, or take the
            // service's copy if it is the same playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this one, with the start
                // position reset and playback continuation turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Service has lost the playlist for some reason, copy it back
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
                else
                {
                    // For the same playlist, the activity adopts the service's object, so the
                    // current index and state are shared. The adapter is switched to that object
                    // too, so the list highlights what the service plays.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Service already has correct playlist, go with that
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play track if any
                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack comes from the "AutoPlayTrack" intent extra. It is consumed
                    // once here and reset to -1, and it takes priority over an automatic refresh.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Don't auto refresh as well
                    autoRefreshPending = false;
                } else if (autoRefreshPending)
                {
                    // Without a requested track, a pending automatic refresh starts the first
                    // track instead.
                    playTrackAt(0);
                    autoRefreshPending = false;
                }
            }
            // Both indicators are redrawn from the stored modes after the playlist may have been
            // swapped.
            updateShuffleIndicator(Audio437671.this.getPlaylistMode());
            updateRepeatIndicator(Audio437671.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /** Binds and unbinds the cache service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the cache service from the binder, makes sure its in-memory map belongs to
            // "audio_cache.dat", merges this activity's own cache file into it, and starts a
            // CacheSyncTask when a playlist exists.
            cacheService = (AudioCacheService) ((AudioServiceBinder)service).serviceReference.get();
            cacheBound = true;

            // Make sure database is read from file
            String databaseFileName = "audio_cache.dat";
            if(databaseFileName != null && databaseFileName.length() > 0)
            {
                // A map already in memory for another file is swapped out. An unnamed map is
                // replaced by reading the wanted file, while a named one is registered and saved
                // under its own name before the wanted file is selected.
                if (cacheService.currentMap != null)
                {
                    if (!"audio_cache.dat".equals(cacheService.currentFileName))
                    {
                        // Wrong cache file in memory
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
                        {
                            // Just need to read the one we want
                            cacheService.selectFile("audio_cache.dat", true);
                        } else
                        {
                            // Save the one in memory
                            AudioCacheService.registerMap(cacheService.currentFileName, cacheService.currentMap);
                            // Saving starts before selectFile switches files, so the map in memory
                            // is written under its own name before it is replaced.
                            cacheService.startSave(cacheService.currentFileName);
                            cacheService.selectFile("audio_cache.dat", false);
                        }
                    }
                }
                else
                    cacheService.selectFile("audio_cache.dat", false);
            }

            // Merge with the activity's own cache file if applicable
            String mergeFileName = "Audio437671_cache.dat";
            // The per-activity cache file is merged into the shared file and deleted by
            // AudioCacheLoader, unless the service reports it not found or it is the file
            // currently selected.
            if(mergeFileName != null && mergeFileName.length() > 0 && !AudioCacheService.isNotFound(cacheService, mergeFileName))
            {
                // Don't re-merge a file that has been selected for use
                if(!mergeFileName.equals(cacheService.currentFileName))
                {
                    // Merge with current default file and delete it
                    Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                    // The loader learns which file to merge, and that it must delete it
                    // afterwards, from these two extras.
                    intent.putExtra("com.talveno.urlwabil.extra.FILENAME", mergeFileName);
                    intent.putExtra("com.talveno.urlwabil.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            // Each connection starts a new sync task. Its reference is kept so onStop can cancel
            // it.
            if(playlist != null)
            {
                syncTask = new CacheSyncTask();
                syncTask.activity = Audio437671.this;
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and playbackCallback; cacheService keeps its reference.
            cacheBound = false;
            playbackCallback = null;
        }
    };

    /** Receives broadcasts from the audio service to update the play/pause controls and
     *  seek bar. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Dispatches on the action name. The actions listed in onStart's filter are the only
            // ones delivered here.
            final String action = intent.getAction();

            // Ignore broadcasts when another playlist is playing
            if(!Audio437671.this.isPlayingThisPlaylist())
                return;

            // The state extra holds the name of an AudioService.State constant; valueOf turns it
            // back into the enum.
            if("com.talveno.urlwabil.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.talveno.urlwabil.extra.STATE");
                // Enum.valueOf throws for a name that matches no constant, so the service must
                // send exact constant names.
                AudioService.State state = AudioService.State.valueOf(stateString);

                switch (state)
                {
                    // Stopped resets the bar and elapsed time, shows the play button and stops
                    // blinking.
                    case Stopped:
                    {
                        // onStop nulls seekBar, so it is looked up again here before it is reset.
                        if (seekBar == null)
                            seekBar = Audio437671.this.findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // After stopping, the title is blanked unless it already shows the
                        // no-track text.
                        stopBlink();
                        // If status text is not out of date reset it here
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    // Preparing shows the service's now-playing text at once and shows the pause
                    // button while the track loads, with the position reset to zero.
                    case Preparing:
                    {
                        if (Audio437671.this.audioService != null)
                            setTrackTitle(Audio437671.this.audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Playing calls updateControls, which reloads duration and position and starts
                    // the once-a-second seek poller.
                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }
                    break;

                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                    }
                    break;
                }
                // May affect state of cache button
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.talveno.urlwabil.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0, so a broadcast without it moves the bar to
                    // the start.
                    int position = intent.getIntExtra("com.talveno.urlwabil.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if("com.talveno.urlwabil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes the no-track string. While the service is stopped
                // and the title shows anything other than that string, the new text is replaced by
                // an empty title; for example, a stopped service sending "Song A" clears the
                // title.
                String newText = intent.getStringExtra("com.talveno.urlwabil.extra.NOW_PLAYING_TEXT");
                if(newText == null || newText.length() == 0)
                    newText = getString(R.string.no_track);
                // Blank out the track name when stopped
                else if(Audio437671.this.audioService != null &&
                        Audio437671.this.audioService.getState() == AudioService.State.Stopped &&
                        Audio437671.this.statusText != null &&
                        !Audio437671.this.statusText.equals(getString(R.string.no_track)))
                    newText = "";
                Audio437671.this.setTrackTitle(newText);
            }
            else if("com.talveno.urlwabil.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.talveno.urlwabil.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the title as it is; otherwise the message
                // replaces the track title.
                String errorMessage = intent.getStringExtra("com.talveno.urlwabil.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** Receives broadcasts from the cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /** Receives broadcasts when setting tracks as the system ringtones, notification sound
     *  or alarm sound. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone results are received but currently cause no visible change.
            String action = intent.getAction();
            if("com.talveno.urlwabil.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.talveno.urlwabil.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /** Receives playlist load, save and expand results from the PlaylistManager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the same playlist as the old one, so the service is switched
                // to the loaded copy below.
                boolean serviceHasNewPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before replacing the playlist, so the loaded playlist
                // takes the user's current modes instead of those saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // Update the data
                Playlist loaded = Audio437671_PlaylistManager.getCurrentPlaylist();
                // If the manager holds no playlist, the activity keeps its current list and the
                // service is not touched.
                if (loaded != null)
                {
                    playlist = loaded;
                    // Make sure the play mode is preserved
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service gets the new playlist first, then the list
                    // and indicators are redrawn, and then the merged result is saved back through
                    // the manager.
                    transferPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Sets the service's playlist again and resets its start position when it held
                    // none or the old copy of this playlist.
                    if (serviceHasNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // Start blink timer if applicable
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.State.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the activity falls back to expanding it
                // from its source, which also shows refresh progress.
                expandPlaylist();
            }
            else if("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Finished expanding playlist
                boolean serviceHasNewPlaylist =
                        Audio437671.this.audioService != null &&
                                (Audio437671.this.audioService.getPlaylist() == null ||
                                        Audio437671.this.audioService.getPlaylist().isSamePlaylist(Audio437671.this.playlist));
                // Mirrors the loaded case. No save is requested here, because expandPlaylist asks
                // the manager to save after expanding.
                Playlist.RepeatMode repeatMode =
                        Audio437671.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        Audio437671.this.getPlaylistMode();
                // Update the data
                Playlist expanded = Audio437671_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current playlist in place, but the refresh progress is
                // still hidden below.
                if (expanded != null)
                {
                    Audio437671.this.playlist = expanded;
                    // Make sure the play mode is preserved
                    Audio437671.this.playlist.repeatMode = repeatMode;
                    Audio437671.this.playlist.shuffleMode = shuffleMode;
                    transferPlaylistToService(Audio437671.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasNewPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not an expanded playlist arrived, so the spinner never stays up
                // after the manager reports completion.
                hideRefreshProgress();
            }
            else if("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant. Only an expansion error
                // changes the UI, by hiding the refresh progress; save and load errors are
                // ignored.
                String statusString = intent.getStringExtra("com.talveno.urlwabil.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that the base activity uses as the content view.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view)
    {
        // Routes every control in the music bar by view id; a null view is ignored.
        if(view != null)
        {
            int id = view.getId();
            if(id == R.id.play)
            {
                // Play does nothing until the service is bound. It forces the service onto this
                // playlist and sends the play action with the current index (0 without a playlist)
                // and player type 0.
                if(audioService != null)
                {
                    // Make sure the service plays from this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.talveno.urlwabil.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talveno.urlwabil.extra.PLAYER_TYPE",
                            0);
                    this.startService(intent);
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    // Pause and stop are sent as start intents carrying the service's own action
                    // names, so the service acts on them even when nothing else holds it.
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // When the service plays this playlist, previous is forwarded to it. Otherwise
                // only the local current index moves back and the list is redrawn, without
                // starting playback.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                // Next follows the same rule as previous, using the MANUAL source so the playlist
                // can tell a user skip from automatic advance.
                if(isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.next(Playlist.PlaylistSource.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL, each with a toast naming the new state.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a tap in
                // ONE_TRACK switches to ALL_TRACKS and shows the repeating-all message.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultData)
    {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        switch(requestCode)
        {
            case 50:
            {
                // If permission was granted there, the saved request and track continue to the
                // storage permission check; otherwise both are cleared. The superclass is called
                // in every case.
                if(canWriteSettings())
                {
                    // The two pending values live only in fields and are not saved in the bundle,
                    // so after recreation they are -1 and nothing continues.
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    {
                        checkPermissionThenSetSound(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
            return;
        // Always start the selected track
        playTrackAt(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Every entry uses its group id for the action and its item id for the track position;
        // onContextItemSelected reads both back. An invalid position builds an empty menu.
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Cache state can only be read while bound, so without the cache service the
                // download, cancel, play-saved and delete entries are left out.
                boolean cached = cacheBound && cacheService.isCached(item.uri);
                if(cacheBound && !cached && item.isDownloadable() && !item.type.isLiveStream())
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_save);
                }
                // status stays null while unbound, which keeps the cancel entry out.
                CacheItem.Status status = cacheBound ? cacheService.getItem(item.uri).status : null;
                if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                if(cached)
                    menu.add(14, position, 0, R.string.audio_context_menu_play_saved);
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                // Pause, stop and reset appear only for the current track of the playlist the
                // service is playing.
                if(isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                }
                if(cached)
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // May not be able to set as ringtone on WiFi devices
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            // The system-sound and share entries are added even when the item is null, under the
            // generic menu title.
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        // The menu item id carries the track position, and the group id picks the action.
        // onCreateItemContextMenu sets them that way for groups 1 to 4, 6 and 11 to 19.
        int trackIndex = item.getItemId();
        // The trackIndex check sends items with an id of -1 to the superclass.
        if(trackIndex != -1)
        {
            switch(item.getGroupId())
            {
                // Setting a system sound needs write-settings access first. Without it the request
                // is remembered and the settings screen is offered; with it, the storage
                // permission is checked next.
                case 1:   // Ringtone
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            checkPermissionThenSetSound(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:   // Notification sound
                    if(notificationEnabled)
                    {
                        if(canWriteSettings())
                        {
                            checkPermissionThenSetSound(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:   // Alarm sound
                    if(alarmEnabled)
                    {
                        if(canWriteSettings())
                        {
                            checkPermissionThenSetSound(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:   // Share
                    if(shareEnabled)
                    {
                        // Share builds its text from the selected track with getNowPlayingText and
                        // sends it as plain text; a missing playlist or item shows a toast and
                        // starts nothing.
                        intent = null;
                        if(this.playlist != null)
                        {
                            AudioItem selected = this.playlist.getItem(
                                    trackIndex);
                            if (selected != null)
                            {
                                String text = getNowPlayingText(selected);
                                if(text.length() == 0)
                                {
                                    // Build message describing this app
                                    text = getString(R.string.listening_to,
                                            ActivityLabels.getLabel(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if(intent != null)
                        {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Track info only records the item and shows the progress dialog;
                // onPrepareDialog(3) starts the lookup that later opens dialog 2.
                case 6:   // Track info
                    if(this.playlist != null)
                    {
                        AudioItem info = this.playlist.getItem(trackIndex);
                        if (info != null)
                        {
                            pendingItem = info;
                            this.showDialog(3);
                        }
                    }
                    break;

                // Download and play builds a PendingIntent that plays this track through
                // AudioService once the download finishes, then asks the cache service to download
                // with auto-play.
                case 11:   // Download and play
                    if(this.playlist != null)
                    {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            // Android treats PendingIntents with equal intents and equal request
                            // codes as one; the codes from IdGenerator.next() decide whether this
                            // play intent and the playlist-load intent stay apart from earlier
                            // ones.
                            int requestCode = IdGenerator.next();
                            Playlist insertPlaylist = playlist;
                            String insertTitle = selected.title;

                            // Intent to start the track when the download is complete
                            Intent serviceIntent = new Intent("com.talveno.urlwabil.audio.action.PLAY", null,
                                    this, AudioService.class);
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix and the title when present, so the
                            // service can find the track later.
                            serviceIntent.putExtra("com.talveno.urlwabil.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.talveno.urlwabil.extra.PLAYER_TYPE", 0);
                            if (insertPlaylist != null)
                            {
                                serviceIntent.putExtra(
                                        "com.talveno.urlwabil.extra.PLAYLIST_ID", insertPlaylist.id);
                            }
                            serviceIntent.putExtra("com.talveno.urlwabil.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio437671_PlaylistManager.getActionPrefix());
                            if (insertTitle != null && !insertTitle.isEmpty())
                                serviceIntent.putExtra(
                                        "com.talveno.urlwabil.extra.TITLE", insertTitle);
                            // A second PendingIntent lets the service reload
                            // "Audio437671_playlist.json" through the manager if it must rebuild
                            // the playlist first.
                            Intent playlistLoadIntent = Audio437671_PlaylistManager.createLoadIntent(
                                    this, "Audio437671_playlist.json");
                            serviceIntent.putExtra("com.talveno.urlwabil.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    serviceIntent,
                                    0);

                            if (pending != null)
                            {
                                // A bound cache service downloads directly; otherwise an explicit
                                // DOWNLOAD intent with the same URI and auto-play PendingIntent
                                // starts the service.
                                if (cacheService != null)
                                {
                                    // Download the file then auto play it
                                    cacheService.startDownload(selected.uri,
                                            false,
                                            true,
                                            pending);
                                } else
                                {
                                    intent = new Intent("com.talveno.urlwabil.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talveno.urlwabil.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.talveno.urlwabil.extra.AUTOPLAY", true);
                                    intent.putExtra("com.talveno.urlwabil.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                // Save downloads only downloadable, non-live items and requests no auto-play,
                // either directly or through a DOWNLOAD intent with AUTOPLAY false.
                case 12:   // Save
                    if(this.playlist != null)
                    {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(selected.uri);
                                return true;
                            }
                            intent = new Intent("com.talveno.urlwabil.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talveno.urlwabil.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.talveno.urlwabil.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 13:   // Cancel download
                    // Cancel needs a bound cache service. It reads the live status from the
                    // current map again, because the menu may be stale, and acts only while the
                    // item is queued or downloading.
                    if(this.playlist != null && cacheService != null)
                    {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if(selected != null)
                        {
                            AudioCacheService service = cacheService;
                            String uri = selected.uri;
                            if(service.currentMap != null && uri != null && uri.length() > 0)
                            {
                                CacheItem.Status status = service.currentMap.getStatus(uri);
                                if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                                {
                                    // The cancel request goes to FileDownloader with the URI, the
                                    // current time and the cache file name, so the downloader can
                                    // match the right download and cache file.
                                    Intent cancelIntent = new Intent("com.talveno.urlwabil.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.talveno.urlwabil.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.talveno.urlwabil.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.talveno.urlwabil.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFileName);
                                    service.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;

                // Play saved and play share one path; playTrackAt switches the service to this
                // playlist and starts the track.
                case 14:   // Play saved
                case 15:   // Play
                    playTrackAt(trackIndex);
                    return true;

                // The current-track check is repeated because the service may have moved on since
                // the menu opened; if it has, nothing is sent.
                case 16:   // Pause
                    if(audioService != null && this.playlist != null)
                    {
                        boolean isCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(trackIndex);
                        if(isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;

                // Stop follows the same current-track check as pause before sending the stop
                // action.
                case 17:   // Stop
                    if(audioService != null && this.playlist != null)
                    {
                        boolean isCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(trackIndex);
                        if(isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;

                // Reset seeks a playing track back to 0 and zeroes its stored progress. For any
                // other track only the stored progress is zeroed, which needs the cache service.
                // The list is redrawn to show the change.
                case 18:   // Reset to beginning
                    if(audioService != null && this.playlist != null)
                    {
                        boolean isCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(trackIndex);
                        boolean changed = false;
                        if(isCurrent)
                        {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                            changed = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                            changed = true;
                        }
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:   // Delete
                    if(this.playlist != null)
                    {
                        AudioItem selected = this.playlist.getItem(trackIndex);
                        if(selected != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.delete(selected.uri);
                                return true;
                            }
                            intent = new Intent("com.talveno.urlwabil.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talveno.urlwabil.extra.FROM_URI", selected.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group ends here or returns earlier, so the result is true even when
            // the action found nothing to do.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the broadcast manager, the control bar and the list, finds this activity's
        // index, restores saved state, and then loads, expands or builds the playlist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio437671_activity_title);

        // Load audio controls into place
        ViewStub audioControls = this.findViewById(R.id.music_controls);
        // The control bar is a ViewStub; a failed inflation hides it, and the later lookups of the
        // controls then find nothing to wire.
        if(audioControls != null)
        {
            audioControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of giving it a new one.
            audioControls.setInflatedId(View.NO_ID);
            View inflatedView = audioControls.inflate();
            if(inflatedView == null)
            {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Wire up play controls
        if(playButton == null)
            playButton = this.findViewById(R.id.play);
        // Each control is wired only if present, so layouts without a button still work.
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = this.findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = this.findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = this.findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The recycler is required: setHasFixedSize and the layout manager are applied without a
        // null check.
        recycler = this.findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        /* Get the full name of the current activity */
        String thisActivity = this.getClass().getName();
        // The index comes from matching this class name against activity_000_classes, each entry
        // prefixed with the package. "com.talveno.urlwabil" plus "." plus "Audio437671" matches
        // "com.talveno.urlwabil.Audio437671". If no entry matches, the index stays -1.
        if(activityIndex == -1)
        {
            /* Scan through classes to see which one this is */
            String[] activityNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String packagePrefix = this.getPackageName() + ".";
            for(int i = 0; i < activityNames.length; ++i)
            {
                String s = activityNames[i];
                if(thisActivity.equals(packagePrefix + s))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when track info was showing or a lookup was pending at save time; it makes
        // loadPlaylist receive a max age of 0 instead of one day.
        boolean gettingTrackInfo = false;
        if(savedInstanceState != null)
        {
            // Each key read here is written by onSaveInstanceState, and the names must stay
            // identical in both places.
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadStreamUri = savedInstanceState.getString(
                    "LastBad7Html");
            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if(pendingItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");
            // Puts the last status or error text back in the title after recreation.
            if(statusText != null)
                setTrackTitle(statusText);

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if(intent != null)
        {
            // A track index passed by the launching intent; -1 means none. It is played once the
            // service binds or the list refreshes.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoRefreshPending = false;

        // If the manager is already loading or expanding, no second request is sent. Only a fresh
        // start works out expandability, and an expansion in progress shows the refresh progress.
        if(Audio437671_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Already loading playlist
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if(Audio437671_PlaylistManager.isExpanding(this))
                updateRefreshMenu();
        }
        else
        {
            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this);
            // Expandable playlists load their saved copy through the manager and show a refresh
            // action; others are built synchronously from resources below.
            if(playlistExpandable)
            {
                refreshNeeded = true;
                // Accepts a saved playlist up to 24 hours old.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builderBean = new Playlist.PlaylistBuilder(this);
                // The builder is given the playlist path, the four resource arrays, automatic
                // update mode, the stored shuffle and repeat modes, and this class's name as the
                // source.
                builderBean.path = "Audio437671/playlist_862776_367906_437671";
                builderBean.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCES;
                Resources resources = getResources();
                builderBean.setTracks(resources.getStringArray(R.array.Audio437671_track_files),
                        resources.getStringArray(R.array.Audio437671_track_titles),
                        resources.getStringArray(R.array.Audio437671_track_descriptions),
                        resources.getStringArray(R.array.Audio437671_track_types));
                builderBean.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
                builderBean.shuffleMode = getPlaylistMode();
                builderBean.repeatMode = getRepeatMode();
                builderBean.sourceClass = getClass().getName();
                // refreshList binds the new playlist to the adapter and restores the scroll
                // position.
                playlist = builderBean.build();

                this.refreshList();
            }
        }

        // Ensures standard app volume control applies to this activity
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded once here and again from onDelayedAdLoad.
        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        // The display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Passing -1 makes applyTheme take the accent from the toolbar theme, because no swatch
        // color exists yet.
        applyTheme(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and dialog 3 shows lookup progress. Managed dialogs are
        // created once per id and prepared in onPrepareDialog before each showing.
        switch(id)
        {
            case 2:
            {
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both dismissal paths clear the flag, so a saved state taken later does
                        // not report the dialog as open.
                        Audio437671.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    /** Called when the dialog is cancelled. */
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio437671.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            }
            case 3:
            {
                // An indeterminate spinner covers the lookup; dialog 3 is removed when a result
                // arrives or the lookup is cancelled.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and drops the pending item. removeDialog
                        // discards the cached dialog so the next showDialog(3) builds and prepares
                        // a new one.
                        if(Audio437671.this.metadataTask != null)
                        {
                            Audio437671.this.metadataTask.cancel(true);
                            Audio437671.this.metadataTask = null;
                            Audio437671.this.pendingItem = null;
                            Audio437671.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the metadata lookup for
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Track info dialog
            if(this.showingTrackInfo && trackInfoView != null)
            {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if(textView != null)
                {
                    // A null or empty title shows the no-title string instead of a blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description each follow the same rule: a
                // non-empty value shows its heading, line and text, and an empty one hides all
                // three.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling immediately could land short of the saved offset.
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // The lookup starts each time dialog 3 is prepared for a pending item.
            final AudioItem item = pendingItem;
            if(item != null)
            {
                // Live streams query SHOUTcast unless this URI last returned bad metadata; in that
                // case the dialog opens straight away with empty stream info.
                if(item.type.isLiveStream())
                {
                    if(isNewMetadata(item.uri))
                    {
                        pendingItem = item;
                        // Both callbacks end in showTrackInfoDialog, which posts the switch from
                        // the progress dialog to dialog 2 through the handler.
                        ShoutcastLookupReceiver receiver = new ShoutcastLookupReceiver()
                        {
                            @Override
                            public void onMetadataChanged(ShoutcastInfo info)
                            {
                                showTrackInfoDialog(item, info);
                            }

                            @Override
                            public void onBadMetadata(String html)
                            {
                                // The URI, not the HTML: isNewMetadata compares URIs against it.
                                lastBadStreamUri = item.uri;
                                // Bad metadata still opens the dialog, with the item's own title
                                // and description and no stream details.
                                showTrackInfoDialog(item, ShoutcastInfo.empty());
                            }
                        };
                        metadataTask = new ShoutcastLookupTask(
                                receiver);
                        ((ShoutcastLookupTask) metadataTask).execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // Files and assets use a metadata task. Success is handed to
                    // Audio437671_MetadataCallback, and failure posts Audio437671_TrackInfoError;
                    // both clear the task and pending item first.
                    pendingItem = item;
                    MetadataReceiver receiver = new MetadataReceiver()
                    {
                        @Override
                        public void onMetadataChanged(AudioMetadata metadata)
                        {
                            metadataTask = null;
                            pendingItem = null;
                            new Audio437671_MetadataCallback(Audio437671.this, item).onMetadata(metadata);
                        }

                        @Override
                        public void onError(String message)
                        {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio437671_TrackInfoError(Audio437671.this));
                        }
                    };
                    // Asset paths are joined with the playlist folder when it is non-empty; for
                    // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                    if(item.isAsset())
                    {
                        metadataTask = new AssetMetadataTask(receiver);
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            if(folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            ((AssetMetadataTask) metadataTask).execute(getAssets().openFd(filename));
                        }
                        catch(IOException e)
                        {
                            // A failing openFd is handled like a lookup error, clearing state and
                            // posting the error runnable.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new Audio437671_TrackInfoError(Audio437671.this));
                        }
                    }
                    else
                    {
                        metadataTask = new RemoteMetadataTask(receiver);
                        ((RemoteMetadataTask) metadataTask).execute(new String[]{item.uri});
                    }
                }
            }
            else if(handler != null)
            {
                // With no pending item, such as after a cancel, the dialog is removed in a posted
                // runnable, after this prepare call has returned.
                handler.post(new Runnable() { @Override public void run() { Audio437671.this.removeDialog(3);} });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item becomes an always-visible toolbar action. The refresh item is kept only
        // when a refresh is needed, and progress requested earlier is shown now that the item
        // exists.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);

        if(shareActionShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressPending)
                updateRefreshMenu();
        }
        else
        {
            // Clearing refreshMenuItem makes updateRefreshMenu remember a later request instead of
            // expanding a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
        // reflects preferences rather than the playlist object.
        MenuItem playlistItem = menu.findItem(R.id.shuffle_mode);
        if(playlistItem != null)
        {
            SubMenu subMenu = playlistItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem selectedItem;
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    selectedItem = subMenu.findItem(R.id.shuffle_mode_on);
                if(selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                // Defaults to the off entry, so a mode outside the switch still checks something.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch(repeat)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(id);
                if(selectedItem != null)
                    selectedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;

        switch (item.getItemId())
        {
            // Go to current track shows only a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, then asks the manager to expand the
            // playlist, which shows progress until the manager reports back.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so after setting the mode the superclass
            // also sees the selection.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries change the mode only when a playlist exists; otherwise they count as
            // unhandled.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The share text prefers what the service plays: the now-playing text plus the URI if
            // shareable, for example "Song" and URI U give listening_to("Song") + " U". Otherwise
            // it uses the playlist's current item, and as a last fallback the activity label.
            case R.id.share:
                String text = "";
                AudioService service = Audio437671.this.audioService;
                if(service != null && service.hasCurrentTrack())
                {
                    // Send what's playing in SHOUTcast case
                    String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        text = Audio437671.this.getString(
                                R.string.listening_to, title);
                    }
                    AudioItem playingItem = service.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += playingItem.uri;
                    }
                }
                else if(playlist != null)
                {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1)
                        text = getNowPlayingText(playlist.getCurrentItem());
                }

                if(text.length() == 0)
                {
                    // Build message describing this app
                    String activityName = ActivityLabels.getLabel(Audio437671.this, activityIndex);
                    text = Audio437671.this.getString(R.string.listening_to,
                            activityName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // Stop is reported as handled even when the service is not bound.
            case R.id.stop:
                if(audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(i);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the superclass, and its answer is returned.
        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad when the base class signals a delayed load.
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRGB, int bodyTextColor)
    {
        // A swatch of -1 means none, so only the theme is reapplied; otherwise the control bar
        // background takes the swatch color.
        if(swatchRGB != -1)
        {
            controlsBackgroundColor = swatchRGB;
            LinearLayout controls = findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyTheme(bodyTextColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types chosen in the context menu. A grant applies
        // the pending track with the matching RingtoneManager type.
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, so a later grant
        // cannot reuse an old track index.
        pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to an expandable playlist, ads are reset and the manager's status decides:
        // EXPANDED expands again, and SAVED reloads the saved copy up to a day old.
        if(playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status = Audio437671_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is read from the podcast preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first connection is still pending; onStop
        // resets both flags.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.talveno.urlwabil.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talveno.urlwabil.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
            // enough to reach it.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection starts the sync task.
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talveno.urlwabil.broadcast.STATE_CHANGED");
            filter.addAction("com.talveno.urlwabil.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talveno.urlwabil.broadcast.POSITION_CHANGED");
            filter.addAction("com.talveno.urlwabil.broadcast.TRACK_CHANGED");
            filter.addAction("com.talveno.urlwabil.broadcast.ERROR");
            // A filter category lets intents with or without the default category match, since
            // only the intent's categories must appear in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talveno.urlwabil.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talveno.urlwabil.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Controls are refreshed at once, before the service connection arrives, which resets them
        // when no service is bound yet.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        // The playlist is saved first, then tasks, bindings and receivers are released in turn.
        super.onStop();
        // The playlist is saved only if the manager is not already saving or expanding.
        if(playlistExpandable && !Audio437671_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // cancel(true) may interrupt the background thread; the task also checks isCancelled
        // between items.
        if(syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and nulled, and onStart registers a new one.
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views forces a fresh lookup on the next update.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and player state are stored at each pause so refreshList can restore
        // them.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The key names must match those read in onCreate. The pending item is written only when a
        // lookup is outstanding.
        if(pendingItem != null)
            bundle.putParcelable(
                    "GettingTrackInfo",
                    pendingItem);
        bundle.putString(
                "LastBad7Html",
                lastBadStreamUri);
        bundle.putBoolean(
                "ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the last
        // stored value is saved.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString(
                "TrackInfoTitle",
                trackInfoTitle);
        bundle.putString(
                "TrackInfoAlbum",
                trackInfoAlbum);
        bundle.putString(
                "TrackInfoArtist",
                trackInfoArtist);
        bundle.putString(
                "TrackInfoYear",
                trackInfoYear);
        bundle.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast);
        bundle.putString(
                "TrackInfoDescription",
                trackInfoDescription);
        // These flags restore the refresh action and any spinner after recreation.
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The check uses the ParentChecker shared by all instances of this class.
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent lookup uses the same class list that onCreate scans for activityIndex.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata lookup so its callbacks cannot run against a destroyed activity.
        if(this.metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        this.pendingItem = null;

        // The service was unbound in onStop; dropping the reference here ends the last use of it.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed type label reported to analytics for audio screens.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Activity label
        return getString(R.string.Audio437671_activity_title);
    }

    // ----- UTILITY FUNCTIONS -----

    private String getNowPlayingText(AudioItem item)
    {
        // Builds "title (artist, album, year)" from the parts present and appends the URI for
        // shareable items; without a title it uses the URI alone. The result is wrapped in the
        // listening_to string; for example, title "T", artist "A", year "1999" give "T (A, 1999)".
        String text = "";
        if(item != null)
        {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle)
            {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // The parentheses are added only if at least one of artist, album or year is
                // present, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += item.artist;
                        if (hasAlbum)
                            title += ", " + item.album;
                        if (hasYear)
                            title += ", " + item.year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += item.album;
                            if (hasYear)
                                title += ", " + item.year;
                        }
                        else if (hasYear)
                            title += item.year;
                    }
                    title += ")";
                }
                // The URI is appended only when the item reports a shareable URL.
                if(item.hasShareableUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                // Use URL
                String url = item.uri;
                if(url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        // A null item or empty URI still returns the listening_to string, formatted with an empty
        // text.
        return getString(R.string.listening_to, text);
    }

    /** Checks runtime permission then saves music file to ringtone directory and
     *  registers it with the content provider for use as the system ringtone. */
    private void checkPermissionThenSetSound(int requestId, int trackIndex)
    {
        // The request and track are stored first, because the permission answer arrives later in
        // onRequestPermissionsResult.
        pendingPermissionRequest = requestId;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a confirm dialog explains it first; its OK starts
            // the system request and its cancel clears the pending state.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The system request uses pendingPermissionRequest as its request code, so the
                // result maps back to ringtone, notification or alarm.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Show OS dialog
                                        ActivityCompat.requestPermissions(
                                                Audio437671.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Request permissions without showing any UI first
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        }
        else
        {
            // With permission already granted the sound is applied at once: 1 is ringtone, 2
            // notification, 3 alarm, and any other id does nothing.
            switch(requestId)
            {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Returns the shared preferences of the audio activities. */
    private SharedPreferences getAudioPreferences()
    {
        // The file name is shared, so the modes stored here apply to every activity that opens it.
        return getSharedPreferences("com.talveno.urlwabil.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(String text)
    {
        // The text is stored even when the view is missing, so it can be saved and shown later.
        statusText = text;
        if(titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        // The time view is looked up once and cached; a missing view makes the call a no-op.
        if(currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        // Same caching rule as the elapsed-time view.
        if(totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void updateControls()
    {
        // The seek bar is looked up on every call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            // The controls are live only while the service plays this playlist; otherwise the else
            // branch resets them.
            if(audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasCurrentTrack())
                {
                    // The bar's maximum is the track duration, in the same units as the position.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or shows no-track, so an error
                    // or status message stays visible.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // -1 from the service means no position, shown as 0:00 at the start.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // The seek poller is started only during playback.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each update.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by code is ignored, and the service
                        // seeks only while it plays this playlist.
                        if(fromUser)
                        {
                            if(Audio437671.this.audioService != null)
                            {
                                if(isPlayingThisPlaylist())
                                {
                                    Audio437671.this.audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not playing this playlist, reset the controls
                seekBar.setEnabled(false);
                // Resetting also redraws the list so that no row stays marked as playing.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause)
    {
        // The pause button is shown only while the service plays this playlist, and exactly one of
        // the two buttons is visible.
        showPause = showPause && isPlayingThisPlaylist();
        // Toggle play/pause buttons
        if(playButton == null)
            playButton = this.findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = this.findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        // SEQUENTIAL and unknown modes show the shuffle icon in the normal color; SHUFFLE keeps
        // the current icon and only tints it with the accent.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            switch(shuffle)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK switches to the repeat-one icon; OFF and unknown modes use the plain icon in
        // the normal color.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            switch(repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode is applied to the service, the local playlist and the indicator, then stored so
        // the next getRepeatMode returns it.
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before this method
                // returns.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Preferences decide first, with OFF as the default. The playlist and service are
        // consulted only when no preferences object is available.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            // valueOf throws if the stored name matches no constant, so the stored string must be
            // an exact constant name.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message)
    {
        // Choosing SHUFFLE reshuffles the local playlist every time, even if it was already
        // shuffled.
        if(playlist != null)
        {
            playlist.shuffleMode = shuffle;
            if(shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist takes the same mode. When shuffling, it reuses the local order
        // rather than making its own.
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffle;
            if(shuffle == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse this playlist's shuffle order if it fits the service's playlist
                boolean alsoShuffle = false;
                if(playlist != null)
                {
                    // The local order is copied when the service has no items or the same item
                    // count; for example, an order of 10 for 10 service items is copied, while 12
                    // service items make the service shuffle its own list.
                    if(playlist.shuffleOrder != null && (servicePlaylist.items == null
                            || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    {
                        // The order is copied into a new list, so later changes to one playlist's
                        // order do not affect the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        alsoShuffle = true;
                    }
                }
                if(!alsoShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffle);

        // Stored like the repeat mode, under "PLAYLIST_MODE".
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null)
        {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog;
        builder.setMessage(message);
        // OK and Cancel share one listener, which is why the listeners above switch on the button
        // id.
        builder.setPositiveButton(android.R.string.ok, listener);
        // Cancel button
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        dialog = builder.create();
        dialog.show();
    }

    //-- API 23 HELPER METHODS --//

    private boolean canWriteSettings()
    {
        // From API 23 WRITE_SETTINGS needs an explicit grant from the system settings screen;
        // earlier versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private void requestWriteSettingsPermission(int requestId, int trackIndex)
    {
        // The request and track are stored before the dialog appears; the settings screen returns
        // through onActivityResult with code 50.
        pendingPermissionRequest = requestId;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Opens the system page where the user allows this package to
                                // modify system settings.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talveno.urlwabil"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean hasTelephony()
    {
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
        // a device without a phone radio.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Shows refresh progress, or remembers to do so once the menu item exists. */
    void updateRefreshMenu()
    {
        // Progress is shown by expanding the refresh item's action view. Without the item yet, the
        // request is remembered and onCreateOptionsMenu applies it.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
            refreshProgressPending = true;
    }

    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        // The task and pending item are cleared first, so a late cancel of the progress dialog
        // finds nothing to cancel.
        metadataTask = null;
        pendingItem = null;

        // Posted to the handler, so the dialog switch happens on the UI thread even when the
        // lookup answers from another thread.
        if(handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The progress dialog is removed before dialog 2 is shown.
                        removeDialog(3);

                        /* The dialog data is passed through member variables, so they are
                         * set before showing the dialog. */
                        String shoutcastData = "";

                        // Stream details are shown only for a real result; ShoutcastInfo.empty()
                        // is compared by reference, and in that case the title is the item's title
                        // alone.
                        if(info != null && info != ShoutcastInfo.empty())
                        {
                            String crlf = System.getProperty("line.separator");
                            // A stream song title is added below the item title after two line
                            // separators; for example, "Radio" and "Song" give "Radio", a blank
                            // line, then "Song".
                            if(info.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                            else
                                trackInfoTitle = item.title;
                            // A non-zero status reads as online and zero as offline, followed by
                            // current and unique listeners, peak, maximum and bitrate, one per
                            // line.
                            shoutcastData = (info.status != 0 ?
                                    getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline)) + crlf;
                            shoutcastData += getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + crlf;
                            shoutcastData += getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + crlf;
                            shoutcastData += getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + crlf;
                            shoutcastData += getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else
                            trackInfoTitle = item.title;
                        // Artist, album and year are blanked, so onPrepareDialog hides them for
                        // this dialog.
                        trackInfoShoutcast = shoutcastData;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        // The flag is set before showDialog so onPrepareDialog fills the view.
                        showingTrackInfo = true;
                        Audio437671.this.showDialog(2);
                    }
                });
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both exist and the service's playlist is the same playlist as this one.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNewMetadata(final String uri)
    {
        // A null URI counts as not new, so no lookup is started for it.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /** Saves the track as the ringtone, notification sound or alarm sound. */
    private void setRingtoneOrSound(int index, int type)
    {
        // Only a writable mount passes; read-only or missing storage shows a toast naming the
        // sound type.
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null)
        {
            AudioItem item = null;
            // An invalid index leaves the item null and leads to the could-not-get-item toast.
            if(playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if(item != null)
            {
                // Live streams cannot become sounds, and ringtones are refused on devices without
                // telephony.
                if(item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // Ringtones need telephony
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // SetRingtoneService receives the item, the playlist folder and the
                // RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.talveno.urlwabil.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.talveno.urlwabil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.talveno.urlwabil.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name; any other type throws, so callers pass
        // only the three sound types.
        int resId;
        switch(type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void showToast(String message)
    {
        // A single Toast is reused, so a new message replaces the text of the existing toast.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyTheme(int defaultRGB)
    {
        // -1 means use the accent of the toolbar theme; any other value is used as the accent
        // directly. A missing theme keeps the previous accent.
        if(defaultRGB == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getAccentColor(
                        ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else
            accentColor = defaultRGB;
        // Normal color of elements on the toolbar
        normalColor = accentColor;
        // normalColor starts as the accent, and the toolbar theme, when present, derives its own
        // normal color from that accent.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            normalColor = ThemeUtils.getNormalColor(
                    ThemeUtils.resolveTheme(this, themeId), accentColor);
        }
        // Music controls
        ImageView play = this.findViewById(R.id.play);
        // Play, pause, previous, next and both time texts take the accent; the shuffle and repeat
        // indicators take the normal color.
        if(play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = this.findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = this.findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = this.findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = this.findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = this.findViewById(R.id.next);
        if(next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = this.findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = this.findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = this.findViewById(R.id.time_total);
        if(totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager reads the file in the background and answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.talveno.urlwabil.Audio437671.PlaylistManager.action.LOAD",
                null, this, Audio437671_PlaylistManager.class);
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME", "Audio437671_playlist.json");
        // Max age in milliseconds; onCreate and onRestart pass DAY_IN_MILLIS, 24 hours.
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The max age is in milliseconds.
        this.startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.talveno.urlwabil.Audio437671.PlaylistManager.action.SAVE",
                null, this, Audio437671_PlaylistManager.class);
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME", "Audio437671_playlist.json");
        // The playlist is handed over through a static setter before the SAVE intent, because the
        // intent itself carries only the file name.
        Audio437671_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void expandPlaylist()
    {
        // Uses the application context so the request does not depend on this activity.
        Intent intent = new Intent("com.talveno.urlwabil.Audio437671.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio437671_PlaylistManager.class);
        Playlist.PlaylistBuilder builderBean = new Playlist.PlaylistBuilder(this);
        builderBean.path = "Audio437671/playlist_862776_367906_437671";
        builderBean.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        builderBean.shuffleMode = getPlaylistMode();
        builderBean.repeatMode = getRepeatMode();
        builderBean.sourceClass = getClass().getName();
        // The manager is seeded with a playlist built from the path and the current modes, while
        // the track arrays travel as resource ids.
        Audio437671_PlaylistManager.setCurrentPlaylist(
                builderBean.build());
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio437671_track_files);
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio437671_track_titles);
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio437671_track_descriptions);
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio437671_track_types);
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME", "Audio437671_playlist.json");
        // Asks the manager to save once expansion finishes, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Shows the refresh progress, which hideRefreshProgress removes when the expansion result
        // or error arrives.
        updateRefreshMenu();
    }

    /**
     * Hides the refresh progress indicator.
     */
    private void hideRefreshProgress()
    {
        // Collapsing the action view ends the progress; the pending flag is cleared even without a
        // menu item.
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressPending = false;
    }

    private void refreshList()
    {
        // Nothing to refresh before onCreate has set up the recycler.
        if(recycler == null)
            return;

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if(recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to previous position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The scroll position comes from the activity's own preferences, written by
        // savePlaylistState, and defaults to the top.
        if(prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Start playback?
        if (playlist != null && audioService != null)
        {
            // A requested track plays only if the service is stopped, or paused on another
            // playlist, so it never interrupts playback already under way.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrackAt(autoPlayTrack);
                }
                // The request is dropped whether or not it played, so a later refresh does not
                // replay it.
                autoPlayTrack = -1;
                autoRefreshPending = false;
            }
            else
            {
                // Without a pending auto refresh nothing starts; when one is pending it starts
                // track 0 under the same stopped-or-paused rule.
                if (!autoRefreshPending)
                    return;
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrackAt(0);
                }
                autoRefreshPending = false;
            }
        }
    }

    private void savePlaylistState()
    {
        // Only saved when a layout manager exists.
        int listIndex = 0;

        // Save scroll position
        if(layoutManager != null)
        {
            // The first completely visible row is stored; with none visible it falls back to row
            // 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    // The player state and current track are stored too, when a playlist exists.
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Hands the loaded playlist to the audio service, keeping the service's current
     *  track if it plays the same playlist. */
    private void transferPlaylistToService(Playlist newPlaylist)
    {
        // Gives a freshly loaded playlist to the service while keeping its place. If the data
        // differs from the service's copy but it is the same playlist, the current track is found
        // again; the service's state is copied over, and then the service takes the new playlist.
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist current = this.playlist;
                boolean sameData = true;
                // The same object means identical data, so the matching below is skipped.
                if(current != servicePlaylist)
                {
                    if(current != null)
                    {
                        // Any field that differs, compared null-safely, marks the data as changed;
                        // a null current playlist also counts as changed.
                        if (!ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode) ||
                                !ObjectUtils.equal(servicePlaylist.id, current.id) ||
                                !ObjectUtils.equal(servicePlaylist.path, current.path) ||
                                !ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
                                !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
                                !ObjectUtils.equal(servicePlaylist.sourceClass, current.sourceClass) ||
                                !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                                !ObjectUtils.equal(servicePlaylist.label, current.label) ||
                                !ObjectUtils.equal(servicePlaylist.items, current.items) ||
                                !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
                            sameData = false;
                    }
                    else
                        sameData = false;
                }
                // A different playlist returns early, so the service's playlist is not replaced.
                if(!sameData)
                {
                    /* Different data */
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Same playlist, restore current playing state from service
                    int currentItem = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item matches what the service
                    // plays. Otherwise the now-playing item is searched in the new list by equals,
                    // then by URI ignoring case.
                    if (currentItem == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentItem), audioService.getCurrentItem()))
                    {
                        // Try to get it from service's now playing
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        currentItem = -1;
                        if (nowPlaying != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (nowPlaying.equals(newPlaylist.items.get(i)))
                                    {
                                        currentItem = i;
                                        break;
                                    }
                                }
                            }
                            if (currentItem == -1)
                            {
                                String uri = nowPlaying.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            currentItem = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only a valid index is applied; -1 leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(currentItem))
                        newPlaylist.setCurrentIndex(currentItem);
                }
                // The new playlist takes the service's state, so the list shows playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whether or not the service had a playlist, so a service without one receives
            // the new list directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void playTrackAt(int index)
    {
        // The current index changes even when nothing can be played.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        // The item is read through the adapter's playlist; without an adapter nothing plays.
        if (adapter != null && adapter.playlist != null)
        {
            item = adapter.playlist.getItem(index);
        }
        // Playback starts only with a bound service. The service first receives the whole
        // playlist, so next and previous work from the chosen track.
        if (item != null && audioService != null)
        {
            // Make sure service has entire playlist
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            // The play intent carries only the track index, with no player type extra.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.talveno.urlwabil.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Clearing titleView makes the next update look the title view up again.
            titleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected updates
            // the controls; otherwise they update at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent,
                        serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /** Starts blinking the current time while playback is paused. */
    private void startBlink()
    {
        // The running flag keeps a second call from posting another tick; the first tick runs
        // after the handler's interval.
        if(blinkTimer != null)
        {
            if(!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /** Stops visual indication of playback paused. */
    void stopBlink()
    {
        // Stopping needs the time view, because the view is made visible again so it does not stay
        // hidden mid-blink.
        if(blinkTimer != null)
        {
            if(currentTimeView != null)
            {
                blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
                blinkTimer.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
