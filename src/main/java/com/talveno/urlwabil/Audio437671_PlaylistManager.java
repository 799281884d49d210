/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time, and reports each
 * outcome by a local broadcast. It also records progress as a status string in a private
 * SharedPreferences file, so static helpers can read it from any ContextWrapper. LOAD reads a
 * named file through a PlaylistFile and keeps it only if its timestamp passes a max-age check; the
 * result becomes the static current playlist. EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata, replaces the current playlist, and may then save
 * it. SAVE writes the current playlist to an app-private file. CANCEL is acted on in
 * onStartCommand on the main thread by setting flags that the worker checks after its long steps.
 */
package com.talveno.urlwabil;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio437671_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance. A successful load or expansion sets it,
   * EXPAND and SAVE read it, and the static accessors expose it.
   */
  private static Playlist currentPlaylist;
  /**
   * Copy of the last status passed to setStatus. It is used for the STATUS extra of broadcasts and
   * by onDestroy. It is volatile because the main thread reads it while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading and EXPAND checks
   * it before reading resources.
   */
  private volatile boolean cancelled;
  /**
   * Reader or writer of the current load or save. onStartCommand and onDestroy may mark it
   * CANCELLED from the main thread.
   */
  private volatile Playlist.PlaylistFile fileLoader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  public Audio437671_PlaylistManager()
  {
    super("Audio437671_PlaylistManager");
  }
  
  /**
   * Builds an explicit LOAD intent for this service that names the file to read. It always sets
   * the max age to 0, so loads started through it skip the freshness check.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.talveno.urlwabil.Audio437671.PlaylistManager.action.LOAD", null, context, Audio437671_PlaylistManager.class);
    intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME", fileName);
    // Max age 0 accepts any age; a LOAD intent without this extra gets DAY_IN_MILLIS, one day.
    intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  /**
   * Returns a Playlist only when the load ends neither cancelled nor in ERROR state and its age
   * passes the check; otherwise it returns null. The null cases leave the status STALE, NOT_FOUND,
   * ERROR_LOADING, or still LOADING (set by the caller) when the file ends in ERROR without an
   * exception.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    long age = 0L;
    long now = 0L;
    
    this.fileLoader = new Playlist.PlaylistFile();
    if (this.fileLoader != null) {
      try
      {
        now = System.currentTimeMillis();
        
        this.fileLoader.load(this, fileName);
        if ((!this.fileLoader.isCancelled()) && (this.fileLoader.state != Playlist.PlaylistFile.PlaylistFileState.ERROR))
        {
          // Age counts from the start of this load. With a one-day limit, a file stamped 3 hours
          // earlier is fresh; a future stamp gives a negative age and is stale.
          age = now - this.fileLoader.timestamp;
          // A non-positive max age accepts a playlist of any age
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            Playlist playlist = new Playlist(this.fileLoader, this);
            // FRESH is stored before AudioService is notified, so the notified code already sees
            // the new status through getStatus.
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
            
            return playlist;
          }
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException notFound)
      {
        // This catch sits before the IOException one because FileNotFoundException is its
        // subclass. A missing file is therefore reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException loadError)
      {
        loadError.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  
  /**
   * Reads the status that setStatus persisted, and works with any ContextWrapper of the app. It
   * returns UNKNOWN when nothing is stored yet. The stored string must be a PlaylistStatus
   * constant name, since valueOf rejects any other.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.talveno.urlwabil.Audio437671.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Updates the field first, then persists the name. commit writes synchronously, so a getStatus
   * call that runs after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    
    SharedPreferences preferences = getSharedPreferences("com.talveno.urlwabil.Audio437671.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the failure broadcast carrying the current status name. FILENAME and PLAYLIST_ID are
   * added only when non-null, so receivers must allow either one to be absent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Shared prefix of this service's action and broadcast strings. The extra keys use a different
   * prefix that is not covered by this one.
   */
  public static String getActionPrefix()
  {
    return "com.talveno.urlwabil.Audio437671.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * This and the next two helpers read the persisted status rather than the field, so they need no
   * service instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an error
   * broadcast. An IOException from opening, writing, flushing or closing the file lands in the
   * outer catch and ends the same way.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    DataOutputStream stream = null;
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      this.fileLoader = new Playlist.PlaylistFile(playlist);
      try
      {
        // The state stays SAVING while the stream is open. A CANCEL turns it into CANCELLED, but
        // onDestroy leaves it alone as long as the status is SAVING.
        this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
        try
        {
          // MODE_PRIVATE replaces any existing app-private file.
          stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          this.fileLoader.write(stream);
          this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.DONE;
        }
        catch (IOException writeError)
        {
          this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.ERROR;
          // Rethrown so that the outer catch, not this one, decides the reported status.
          throw writeError;
        }
        finally
        {
          // An exception from flush or close also reaches the outer catch and reports
          // ERROR_SAVING; the stream is closed even when flush fails.
          if (stream != null)
          {
            try
            {
              stream.flush();
            }
            finally
            {
              stream.close();
            }
          }
        }
        // Reached only after the write, flush and close have all completed without an exception.
        setStatus(PlaylistStatus.SAVED);
        
        Intent intent = new Intent();
        intent.setAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException saveError)
      {
        saveError.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();

    // Created before any intent is handled, because every broadcast in this class goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // On destruction, an unfinished load is marked CANCELLED, but the file is left alone while the
    // status is SAVING. A pending or running expansion is cancelled in either case.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) && ((this.fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) || (this.fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
      this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING) || (this.expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, so LOAD, EXPAND and SAVE never overlap within one instance; only
    // CANCEL reaches the fields concurrently.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.talveno.urlwabil.Audio437671.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoadingOrExpanding reports true for the whole read,
        // including the empty-name failure path below.
        setStatus(PlaylistStatus.LOADING);
        
        String fileName = intent.getStringExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.talveno.urlwabil.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked even when a playlist came back: a CANCEL during the load
          // discards the result, and currentPlaylist keeps its old value.
          if ((this.cancelled) || ((this.fileLoader != null) && (this.fileLoader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            Intent resultIntent;
            if (loadedPlaylist != null)
            {
              resultIntent = new Intent();
              resultIntent.setAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_LOADED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Set before broadcasting, so PLAYLIST_LOADED receivers can fetch it through
              // getCurrentPlaylist.
              currentPlaylist = loadedPlaylist;
              
              resultIntent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME", fileName);
              resultIntent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              
              this.broadcastManager.sendBroadcast(resultIntent);
            }
            else
            {
              resultIntent = new Intent();
              resultIntent.setAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // STATUS carries the reason left by loadPlaylist, for example STALE for a file older
              // than the max age, or NOT_FOUND.
              resultIntent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.STATUS", this.status.name());
              resultIntent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME", fileName);
              this.broadcastManager.sendBroadcast(resultIntent);
            }
          }
        }
      }
      else if ("com.talveno.urlwabil.Audio437671.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Local snapshot, so a reassignment of the static field during expansion does not change
        // the source used here.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          
          // Missing extras give 0. Each of the four ids must name a string-array resource, since
          // getStringArray is called on every one.
          int filesResId = intent.getIntExtra("com.talveno.urlwabil.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.talveno.urlwabil.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.talveno.urlwabil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.talveno.urlwabil.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFileName = intent.getStringExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the SAVE_AFTER_EXPANDING extra set to true and a file name
          // other than the empty string.
          boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.talveno.urlwabil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          // A CANCEL received earlier in this instance's life aborts here, before any resource is
          // read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                
                // Metadata is copied from the source playlist before expand runs, so that build
                // produces a playlist carrying the same descriptive fields.
                this.expander.title = sourcePlaylist.title;
                this.expander.description = sourcePlaylist.description;
                this.expander.author = sourcePlaylist.author;
                this.expander.category = sourcePlaylist.category;
                
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander takes precedence over a built result, so a playlist finished
          // during cancellation is dropped.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // AudioService receives the source playlist, and this happens before currentPlaylist
            // is replaced by the expanded one.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            Intent resultIntent = new Intent();
            resultIntent.setAction("com.talveno.urlwabil.Audio437671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            currentPlaylist = expandedPlaylist;
            
            resultIntent.putExtra("com.talveno.urlwabil.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            
            this.broadcastManager.sendBroadcast(resultIntent);
            // The save runs after PLAYLIST_EXPANDED is sent. Receivers therefore get that
            // broadcast first, then PLAYLIST_SAVED or an ERROR_SAVING error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, saveFileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is nothing to expand, so the error broadcast carries
          // neither a file name nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.talveno.urlwabil.Audio437671.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        
        // Saves whatever the current playlist is at this moment; savePlaylist handles a null
        // playlist or name by reporting ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.talveno.urlwabil.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.talveno.urlwabil.Audio437671.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
    // intent is still being handled on the worker. The CANCEL intent itself still reaches
    // onHandleIntent, which ignores it.
    if ((intent != null) && ("com.talveno.urlwabil.Audio437671.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.fileLoader != null) {
        this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The super call queues the intent for onHandleIntent; this applies to CANCEL intents as well.
    return super.onStartCommand(intent, flags, startId);
  }
}
