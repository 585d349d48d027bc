package com.om.kaltoum2019;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the player buttons and as track click and context menu listener for
 * the PlaylistAdapter, which refreshTrackList builds with this activity passed in all three
 * listener roles.
 */
public class Audio538218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Dialog id for the finished track info dialog; showTrackInfo shows it after a fetch and
     * onPrepareDialog fills it from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing this dialog is what starts the
     * metadata fetch for trackInfoItem.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it stays
     * apart from codes 1 to 3, which the storage permission request uses to carry the sound type.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Cache file the cache service is switched to when it connects.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Older cache file for this activity; when the service has not recorded it as missing,
     * AudioCacheLoader merges it into the current cache and deletes it.
     */
    private static final String CACHE_FILENAME = "Audio538218_cache.dat";

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /****************************************************************************
     * Fields
     ***************************************************************************/

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a title still has
     * to be set or cleared.
     */
    private String statusText;
    /**
     * Null until audioConnection connects and cleared only in onDestroy, so every use checks it
     * for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * A fresh task starts on every cache service connection; onStop cancels it, which also ends
     * its item loop early through isCancelled.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once by onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * reach the text views and the scroll view.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState while the dialog shows
     * and restored by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track info strings shown in the dialog; they are saved with the instance state so a
     * recreated dialog shows the same text, and a null or empty one hides its heading, line and
     * text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is saved as a parcelable, and a non-null value
     * after recreation marks a fetch that was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set back to null by showTrackInfo.
     */
    MetadataTask metadataTask;
    /**
     * A live stream whose file equals this value is shown without a metadata fetch, through
     * isNewBadHtml; the field is saved with the instance state, and being volatile, a write on one
     * thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager; it turns on saving in onStop and
     * reloading or re-expanding in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available; it is
     * cleared after use so a later connection does not restart playback.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Must be present in the layout: several methods call getAdapter on it without a null check.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null before the menu exists or when the refresh entry was removed; the
     * refresh indicator methods check it before touching the action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is asked for before the menu item exists, so
     * onCreateOptionsMenu can start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it follows whether the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should be on screen; cleared by its OK button and by
     * cancelling it, and read by onPrepareDialog before filling the view.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingRequest pendingRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity class array, or -1 when no entry matches;
     * ActivityTitles uses it for the fallback share text.
     */
    int classIndex = -1;
    /**
     * Request code and track index waiting for a permission answer; -1 in either means nothing is
     * pending, and onActivityResult only proceeds when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reread from podcast preferences on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created on first use and reused, so consecutive messages share it instead of
     * creating a new toast per call.
     */
    private Toast toast = null;
    /**
     * Both colors start near-white and are replaced by applyToolbarColors; activeColor tints
     * shuffle or repeat when on, inactiveColor when off.
     */
    private int activeColor = 0xdfffffff; // Near-white
    private int inactiveColor = 0xdfffffff; // Near-white
    /**
     * serviceBound follows the connection callbacks; bindRequested is set when bindService is
     * called, so onStart does not bind a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blinker tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity; metadata callbacks and asset errors post
     * their dialog work through it.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, or -1; it is consumed once, either when the audio
     * service connects or in refreshTrackList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Links the activity to the audio service and reconciles the two playlists each time the
     * connection is made.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // The service object is taken from the binder's reference; the checks further down
            // allow it to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over, so the seek bar, title and buttons reflect
            // whatever the service is doing at connect time.
            updatePlaybackUi();

            // If AudioService is paused on the same playlist, start blinking the time
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Three cases: the service has no playlist, so it gets this one; it holds the same
            // playlist, so the activity adopts the service's copy with its current track and
            // shuffle order; or it plays a different playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // AudioService doesn't have a playlist yet.
                    audioService.setPlaylist(playlist);
                    // cacheMode is reset to 0 and kept positions are turned off whenever the
                    // playlist is handed over or adopted here.
                    audioService.cacheMode = 0;
                    audioService.setKeepPosition(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Replace playlist with the version AudioService had
                    playlist = serviceList;
                    audioService.cacheMode = 0;
                    audioService.setKeepPosition(false);

                    // Update the PlaylistAdapter with the new list
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the intent wins over autoPlayFirst, and both are cleared
                // so a reconnection does not start playback again; playTrack hands this playlist
                // to the service, so this runs whichever playlist case applied above.
                if (autoPlayTrack >= 0) {
                    // Force the track to start
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connection, points the cache service at this activity's cache file, merges any older
     * cache, and starts a sync of cache states with the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            AudioCacheService service = cacheService;
            // If no cache map is loaded, the default is loaded directly; if an unnamed cache is
            // loaded, switchCache is called with true; otherwise the open cache is stored and
            // saved under its own name before switching.
            if (AUDIO_CACHE_FILENAME.length() > 0) {
                if (service.cacheMap == null) {
                    // Just load the new default cache.
                    service.switchCache(AUDIO_CACHE_FILENAME, false);
                } else if (!AUDIO_CACHE_FILENAME.equals(service.currentFilename)) {
                    if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                        service.switchCache(AUDIO_CACHE_FILENAME, true);
                    } else {
                        // Save the current cache and load the new one.
                        AudioCacheService.putCacheMap(service.currentFilename, service.cacheMap);
                        service.saveFile(service.currentFilename);
                        service.switchCache(AUDIO_CACHE_FILENAME, false);
                    }
                }
            }
            // Skipped when the old cache was earlier recorded as not found or is already the open
            // one; otherwise AudioCacheLoader is asked to merge it into the current cache and then
            // delete it.
            if (CACHE_FILENAME.length() > 0) {
                if (!AudioCacheService.wasNotFound(service, CACHE_FILENAME) && !CACHE_FILENAME.equals(service.currentFilename)) {
                    // Queue a merge of the old cache into the current one
                    Intent intent = new Intent(service, AudioCacheLoader.class);
                    intent.putExtra("com.om.kaltoum2019.extra.FILENAME", CACHE_FILENAME);
                    intent.putExtra("com.om.kaltoum2019.extra.MERGE_AND_DELETE", true);
                    service.startService(intent);
                }
            }

            // Bring the cache states in line with the files and with playback
            cacheSyncTask = new CacheSyncTask();
            // The task reads cacheService through this reference, which is why it starts here,
            // once the connection has set that field.
            cacheSyncTask.activity = Audio538218.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            // Any pending request is dropped together with the connection.
            pendingRequest = null;
        }
    };

    /**
     * Periodically shows, then hides the "current time" TextView while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time view between visible and invisible; stopTitleBlink
            // cancels pending ticks and leaves the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once a second; it reposts itself only while the service
     * is playing, so pausing or stopping ends the loop until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 means the service has none, and the time text then shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /****************************************************************************
     * Receivers
     ***************************************************************************/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.om.kaltoum2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.om.kaltoum2019.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded playlist replaces
     * the current one, a missing one triggers expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the same one as the old list, meaning the new list should be
                // pushed to it.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes come from preferences, so the user's current choice overrides whatever the
                // loaded file stored.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio538218_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Replace playlist with the loaded version, but restore shuffle
                    // and repeat modes and the current track, if necessary
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service, carrying over its current track when the
                    // service holds the same playlist.
                    syncServicePlaylist(playlist);

                    // Tell the track list view to refresh.
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the playlist.
                    savePlaylist();

                    // If AudioService is already playing something, push the changes to it
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.cacheMode = 0;
                    }

                    // Redraws the controls for the new list, then restarts blinking if the service
                    // is already paused on it.
                    updatePlaybackUi();

                    // If playback is already paused, start the blink timer
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start playlist expansion
                expandPlaylist();
            } else if ("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding; the spinner
                // stops whether or not a playlist came back.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio538218_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The shuffle and repeat modes must be copied to the expanded playlist,
                    // the audio service must be updated, and the track list refreshed.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Tell the track list view to refresh.
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // If AudioService is already playing something, push the changes to it
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.cacheMode = 0;
                    }
                }

                // Stop the refresh indicator
                stopRefreshIndicator();
            } else if ("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing needed yet
            } else if ("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.om.kaltoum2019.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that isn't a
                    // PlaylistStatus constant, so senders must use the enum names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion error stops the refresh spinner, since expansion
                            // is what started it.
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts sent by {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for broadcasts sent by {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors audio service broadcasts in the player controls and track rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback of another list does not change these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.om.kaltoum2019.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must hold a PlaybackState name; a missing or unknown name
                    // makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.om.kaltoum2019.extra.STATE"));
                    intent.getIntExtra("com.om.kaltoum2019.extra.PLAYER_TYPE", 0);
                    switch (state) {
                        case Stopped:
                            // The seek bar field is cleared in onStop, so it is looked up again
                            // here.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // Clears the title on stop unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            // A preparing track counts as started, so the pause button shows
                            // before audio begins.
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTitleBlink();
                            break;
                        default:
                            break;
                    }
                    // Rebinds every row so the list reflects the new playback state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.om.kaltoum2019.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int pos = intent.getIntExtra("com.om.kaltoum2019.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.om.kaltoum2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.om.kaltoum2019.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a non-empty one is blanked while
                    // the service is stopped and the title does not already read no-track,
                    // matching the Stopped handling above.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.om.kaltoum2019.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.om.kaltoum2019.broadcast.ERROR".equals(action)) {
                    // Error text from the service replaces the track title; a missing message
                    // leaves the title unchanged.
                    String msg = intent.getStringExtra("com.om.kaltoum2019.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the files on
     * external storage and with the current playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and both services
         * through it.
         */
        Audio538218 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Files count as readable when storage is mounted read-write or read-only.
                boolean storageReadable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
                // Queued downloads are only requested again while online.
                boolean connected = ConnectivityCheck.isOnline();
                if (activity.audioService != null) {
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so no row is treated as current.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every item so onStop can end a long loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.file;
                            boolean isCurrentItem;
                            // Rows are matched to the playing item by normalized URI ignoring
                            // case; a null file on either side means no match.
                            if (currentItem != null && audioItem.file != null && currentItem.file != null) {
                                isCurrentItem = AudioItem.normalizeUri(audioItem.file).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.file));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Reconciles the downloaded flag with the disk: a flagged item
                                // whose file is gone is unmarked, and an item whose status says
                                // DOWNLOADED but is not flagged is marked when its file exists or
                                // set back to READY when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.localPath))) {
                                        activity.cacheService.markCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.localPath)) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.READY);
                                    }
                                    changed = true;
                                }
                                // The status is read from the CacheItem fetched above.
                                CacheItem.Status state = cacheItem.state;
                                // A queued item is requested again when online, unless it cannot
                                // be downloaded or is a live stream.
                                if (connected && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(audioItem.file);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    // Reached for a PLAYING or STREAMING row that is not the
                                    // current item of the playing list; it is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change in any
                            // other state.
                            if (isCurrentList && isCurrentItem) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only file presence is reconciled; playback states
                    // are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.file;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A flagged item whose file is still there needs no change;
                                    // otherwise it is unmarked.
                                    if (storageReadable && activity.cachedFileExists(cacheItem.localPath)) {
                                        continue;
                                    }
                                    activity.cacheService.markCached(uri, false);
                                } else {
                                    // Only an unflagged DOWNLOADED status needs work: it is marked
                                    // when the file exists and set to READY otherwise.
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.localPath)) {
                                        activity.cacheService.markCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.READY);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw after cancellation, when nothing changed, or when the list view is gone.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /****************************************************************************
     * Activity overrides
     ***************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved state, then either builds the playlist
        // at once or asks the playlist manager for it; service binding waits for onStart.
        super.onCreate(savedInstanceState);

        // Property for local broadcasts
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Set the title bar
        setToolbarTitle(R.string.Audio538218_activity_title);

        // The music controls come from a stub; with NO_ID the inflated root keeps the id from its
        // own layout, which onToolbarSwatchReady looks up.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Keep the inflated layout's own ID
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton b = findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // Set up the recycler
        trackList = this.findViewById(R.id.recycler);
        // Improve performance (changes in content do not change the layout size
        // of the RecyclerView)
        trackList.setHasFixedSize(true);
        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Find this activity's index in the list of activity classes, if it isn't already set
        if (classIndex == -1) {
            // Compares the full class name with the package name plus a dot plus each entry; an
            // entry equal to the simple class name matches when the class sits directly in the app
            // package, and no match leaves the index at -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < classNames.length; i++) {
                if (name.equals(prefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            classIndex = index;
        }

        // Get saved state
        boolean gettingTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a track info fetch was running when the activity was
            // torn down.
            gettingTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once so it shows before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play as soon as the service is connected
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Load the playlist
        if (!Audio538218_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager; the others are built right here from
            // resources.
            playlistExpandable = Playlist.isExpandable(this);
            // The maximum age passed to the loader is 24 hours, 86,400,000 ms, but 0 when track
            // info was showing or being fetched; refreshNeeded is set first so the menu keeps its
            // refresh entry.
            if (playlistExpandable) {
                // Assume expansion will be needed, so set the refresh indicator.
                refreshNeeded = true;
                // Load the playlist; re-expand it when it is older than 24 hours.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * DateUtils.HOUR_IN_MILLIS);
            } else {
                // The four resource arrays are read as parallel lists of files, titles,
                // descriptions and types; the playlist name is the same string expandPlaylist
                // uses.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio538218/playlist_979380_855799_538218";
                builder.buildMode = Playlist.Builder.BuildMode.RESOURCES;
                // Load playlist items from arrays
                final Resources resources = getResources();
                String[] urlArray = resources.getStringArray(R.array.Audio538218_track_files);
                String[] titleArray = resources.getStringArray(R.array.Audio538218_track_titles);
                String[] descArray = resources.getStringArray(R.array.Audio538218_track_descriptions);
                String[] typeArray = resources.getStringArray(R.array.Audio538218_track_types);
                builder.addTracks(urlArray, titleArray, descArray, typeArray);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.activityClassName = getClass().getName();
                // refreshTrackList attaches the adapter and may start an autoplay track if the
                // service is already bound.
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // Reached when the manager is already loading or expanding, so no second request is
            // sent and the result arrives through PlaylistManagerReceiver; after recreation the
            // saved flags stand, on a fresh start they are recomputed.
            if (savedInstanceState == null) {
                refreshNeeded = Playlist.isExpandable(this);
                playlistExpandable = refreshNeeded;
            }
            if (Audio538218_PlaylistManager.isLoadingOrExpanding(this)) {
                // The playlist manager is still working, so show the refresh indicator.
                startRefreshIndicator();
            }
        }

        // Make the volume control buttons control the stream volume, no matter what
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AD: Load the ad
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Get the initial display rotation
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // Manually apply some colors, in case they aren't read right away
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar with its icon when enabled and removed otherwise; refresh
        // stays only when refreshNeeded, and a spinner requested earlier starts now that its item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean doActivate = true;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list scroll position is stored before expansion replaces the playlist.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                break;
            // Shuffle modes
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                doActivate = false;

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                doActivate = false;

                break;
            // Repeat modes
            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item is passed to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    doActivate = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    doActivate = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    doActivate = false;
                }

                break;
            case R.id.goto_current_track:
                // Shows only a toast; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.share:
                // Share text comes from the prepared service's now-playing title plus the stream
                // address, else from the playlist's current item, else from the activity title.
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.file;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                break;
            default:
                // Can't find the menu item
                doActivate = false;
        }

        // Do not call super if we did something
        if (!doActivate && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save instance state
        super.onSaveInstanceState(outState);

        // Mark the item that is getting track info
        if (trackInfoItem != null) {
            // Written only while a fetch is pending, so its absence on restore means no fetch was
            // running.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        // The list position and current track are stored on every pause so refreshTrackList can
        // scroll back to them on the next build.
        super.onPause();
        // Remember the scroll position for next time
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on return: an EXPANDED status starts a new
        // expansion to pick up changes, and a SAVED status reloads the file with a 24-hour maximum
        // age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio538218_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Start expanding the playlist again so we can see if it has changed.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is reread on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to AudioService
        if (!serviceBound && !bindRequested) {
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service when needed, and the result arrives in audioConnection.
            bindRequested = true;
            Intent startServiceIntent = new Intent("com.om.kaltoum2019.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.om.kaltoum2019.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to AudioCacheService
        if (!cacheBound) {
            // Bound again on each start after onStop unbinds it; cacheConnection then starts a new
            // cache sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for playback updates from AudioService
        if (audioReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent within this app
            // reach them.
            IntentFilter serviceFilter = new IntentFilter("com.om.kaltoum2019.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.om.kaltoum2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.om.kaltoum2019.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.om.kaltoum2019.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.om.kaltoum2019.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, serviceFilter);
            }
        }

        // Listen for ringtone updates from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.om.kaltoum2019.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.om.kaltoum2019.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listen for playlist updates from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.om.kaltoum2019.Audio538218.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update the current playback position and play/pause button states
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        // Order: save, cancel the sync, unbind both services, unregister the receivers, then drop
        // cached views and stop the spinner.
        super.onStop();

        // If a playlist is active, save the current state
        if (playlistExpandable && !Audio538218_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so this save does not overlap its
            // work.
            savePlaylist();
        }

        // Stop the cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from AudioService
        if (serviceBound) {
            unbindService(audioConnection);
            // bindRequested is reset with serviceBound so the next onStart binds again.
            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect from AudioCacheService
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Cancel listening for updates from AudioService
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Cancel listening for ringtone updates from SetRingtoneService
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Cancel listening for playlist updates from PlaylistManager
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // UI
        trackTitleView = null;
        // The title and seek bar fields are cleared so they are looked up again after the next
        // start.
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the item and service references before the
        // base class tears down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /****************************************************************************
     * Listeners for user actions
     ***************************************************************************/

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this activity's playlist to the service and starts the current track, or
            // track 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.cacheMode = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.om.kaltoum2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.om.kaltoum2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next are sent to it; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // shuffleOn is true when the stored mode is SEQUENTIAL, so each tap toggles:
                // sequential becomes shuffle and anything else becomes sequential.
                boolean shuffleOn = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                if (shuffleOn) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onTrackSelected(final int i) {
        // Negative positions are ignored.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        // Group ids encode the action and item ids carry the track index, which
        // onContextItemSelected reads back: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info,
        // 11 to 13 downloads, 14 to 18 playback, 19 delete. The info entry needs a loaded item and
        // the ringtone entry a phone service.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
            menu.add(14, track, 0, R.string.audio_context_menu_play);
            menu.add(15, track, 0, R.string.audio_context_menu_resume);
            menu.add(16, track, 0, R.string.audio_context_menu_pause);
            menu.add(17, track, 0, R.string.audio_context_menu_stop);
            menu.add(18, track, 0, R.string.audio_context_menu_reset_position);
            menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, track, 0, R.string.audio_context_menu_download);
            menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, track, 0, R.string.audio_context_menu_delete_file);
        }
    }

    /**
     * Handles a selection from the track context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get information about the menu selection
        int index = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound choices first need the system write-settings grant; once it is held,
            // setSoundFromPermission handles the storage permission and starts the change.
            case 1: // set ringtone
                if (ringtoneMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(1, index);
                    } else {
                        setSoundFromPermission(1, index);
                    }
                }

                return true;
            case 2: // set notification sound
                if (notificationMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(2, index);
                    } else {
                        setSoundFromPermission(2, index);
                    }
                }

                return true;
            case 3: // set alarm sound
                if (alarmMenuEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(3, index);
                    } else {
                        setSoundFromPermission(3, index);
                    }
                }

                return true;
            case 4: // share
                // Share text is built from the selected track, with the activity title as
                // fallback; a missing playlist or item shows an error toast instead.
                if (shareMenuEnabled) {
                    int errorStringId = 0;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errorStringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorStringId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else if (errorStringId != 0) {
                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                }

                return true;
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only the item is stored here; preparing the progress dialog starts the
                        // fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are downloaded; others
                    // reach the final return true with no action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator so each play-after-download
                        // PendingIntent stays distinct, since the system reuses a PendingIntent
                        // with the same request code and an equal intent.
                        int sender = IdGenerator.nextId();
                        String trackTitle = audioItem.title;
                        // Intent to play the track once it is downloaded
                        Intent intent = new Intent("com.om.kaltoum2019.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.om.kaltoum2019.extra.TRACK_INDEX", index);
                        intent.putExtra("com.om.kaltoum2019.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.om.kaltoum2019.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.om.kaltoum2019.extra.PLAYLIST_MANAGER_PREFIX", Audio538218_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.om.kaltoum2019.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent that reloads the saved playlist file travels with the
                        // play request, along with the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio538218_PlaylistManager.createLoadIntent(this, "Audio538218_playlist.json");
                        intent.putExtra("com.om.kaltoum2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent sendBack = PendingIntent.getService(this, sender, intent, 0);
                        if (sendBack != null) {
                            // With the cache service bound the download is requested directly with
                            // the play intent; otherwise a DOWNLOAD intent carries it as
                            // AUTOPLAY_INTENT with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.download(audioItem.file, false, true, sendBack);
                            } else {
                                Intent serviceIntent = new Intent("com.om.kaltoum2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.om.kaltoum2019.extra.FROM_URI", audioItem.file);
                                serviceIntent.putExtra("com.om.kaltoum2019.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.om.kaltoum2019.extra.AUTOPLAY_INTENT", sendBack);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Leaves the switch so the analytics helpers run before returning true;
                        // most other cases return at once.
                        break;
                    }
                }

                return true;
            case 12: // download enqueue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without autoplay, through the bound service or a
                        // DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.file);
                        } else {
                            Intent serviceIntent = new Intent("com.om.kaltoum2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.om.kaltoum2019.extra.FROM_URI", audioItem.file);
                            serviceIntent.putExtra("com.om.kaltoum2019.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                return true;
            case 13: // download cancel
                // Cancel needs the bound cache service and a non-empty file; only a QUEUED or
                // DOWNLOADING item is cancelled, by sending FileDownloader a CANCEL with the file,
                // a timestamp and the current cache filename.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        AudioCacheService service = cacheService;
                        String uri = audioItem.file;
                        if (service.cacheMap != null && uri != null && uri.length() > 0) {
                            CacheItem.Status state = service.cacheMap.getItem(uri).state;
                            if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.om.kaltoum2019.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.om.kaltoum2019.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.om.kaltoum2019.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.om.kaltoum2019.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }

                return true;
            case 14: // play
            case 15:
                // Play and resume both go through playTrack, which starts this list at the chosen
                // index.
                playTrack(index);
                break;
            case 16: // pause
                // Pause and stop act only when this row is the current track of the same playlist
                // the service holds; other rows do nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.cacheMode = 0;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.cacheMode = 0;
                    audioService.setKeepPosition(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;
            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    // For the current track the service seeks to 0 and the stored position is
                    // cleared; for another track only the stored position is cleared, which needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.cacheMode = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemFile(index), 0);
                        }
                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemFile(index), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            case 19: // delete file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service, or sends a DELETE
                        // intent when unbound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.file);
                        } else {
                            Intent serviceIntent = new Intent("com.om.kaltoum2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.om.kaltoum2019.extra.FROM_URI", audioItem.file);
                            startService(serviceIntent);
                        }
                    }
                }

                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538218_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int originalColor, int adjustColor) {
        // An original color of -1 means no swatch, so the controls keep their background; the
        // adjusted color is applied to the control tints either way.
        if (originalColor != -1) {
            toolbarColor = originalColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(adjustColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The view is inflated once here and kept in trackInfoView, because onPrepareDialog
            // fills it on each showing; OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title);
                Dialog dialog = b.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                trackInfoDialog = dialog;

                return dialog;
            }
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops a running fetch, clears its item and removes the dialog;
                // without a task the dialog simply closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the view only while the dialog should show; each optional field shows its
                // heading, line and text when non-empty and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    // Build the text views
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the fetch that matches the item: live streams use LiveStreamMetadataTask
                // unless isNewBadHtml rejects their file, assets read a file descriptor, and other
                // files use StreamMetadataTask; each route ends in showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.file)) {
                            // Fetch metadata from the live stream
                            trackInfoItem = item;
                            MetadataTask.MetadataListener streamListener = new MetadataTask.MetadataListener() {
                                @Override
                                public void onMetadataResult(TrackInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            LiveStreamMetadataTask task = new LiveStreamMetadataTask(streamListener);
                            task.fetchListener = new Audio538218$16(this, item);
                            metadataTask = task;
                            task.execute(item.file);
                        } else {
                            // A stream whose file equals lastBadHtml gets the dialog with empty
                            // info and no fetch.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        // Fetch metadata from files
                        trackInfoItem = item;
                        MetadataTask.MetadataListener fileListener = new MetadataTask.MetadataListener() {
                            @Override
                            public void onMetadataResult(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(fileListener);
                            metadataTask = task;
                            try {
                                String url = item.file;
                                // Handle activities that play audio in a custom subfolder under "assets/"
                                String prefix = playlist.folder;
                                if (prefix != null && !"".equals(prefix)) {
                                    url = prefix + "/" + url;
                                }
                                task.execute(getAssets().openFd(url));
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch state is cleared and
                                // the dialog shows with empty info, posted to the main handler
                                // like the other results.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(fileListener);
                            metadataTask = task;
                            task.execute(item.file);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; removal is posted so it runs
                    // after this prepare call returns.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes, so the menus agree with the
        // indicators.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                MenuItem item = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id;
                switch (mode) {
                    // Any repeat mode not listed falls through to OFF.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setSoundFromPermission and choose the sound type; the track comes
        // from pendingItemIndex, and the pending pair is cleared afterwards whether or not
        // permission was granted.
        switch (requestCode) {
            case 1: // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the pending information
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen, the grant is checked again; if given, the
        // pending request moves on to the storage permission step, otherwise it is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Write settings permission was granted.  Do the operation.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundFromPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // Do not do the operation.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /****************************************************************************
     * Internal methods
     ***************************************************************************/

    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text: the title followed by artist, album and year in parentheses where
        // present, plus the file address for streams; for example title Song, artist Ann and album
        // Live give Song (Ann, Live). With no title the file alone is used, and the result is
        // wrapped in the listening_to string.
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;
            String a = item.artist;
            String b = item.album;
            String y = item.year;
            boolean aGood = (a != null && a.length() > 0);
            boolean bGood = (b != null && b.length() > 0);
            boolean yGood = (y != null && y.length() > 0);
            if (aGood || bGood || yGood) {
                nowPlaying += " (";
                if (aGood) {
                    nowPlaying += a;
                    if (bGood) {
                        nowPlaying += ", " + b;
                    }
                    if (yGood) {
                        nowPlaying += ", " + y;
                    }
                } else if (bGood) {
                    nowPlaying += b;
                    if (yGood) {
                        nowPlaying += ", " + y;
                    }
                } else if (yGood) {
                    nowPlaying += y;
                }
                nowPlaying += ")";
            }
            if (item.isStream()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.file;
            }
        } else if (item != null && item.file != null && item.file.length() > 0) {
            nowPlaying = item.file;
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets the sound for the item once the storage permission is granted,
     * asking for the permission first if necessary.
     */
    private void setSoundFromPermission(int requestCode, int itemIndex) {
        // The pending pair is stored first, since a permission answer arrives later in
        // onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // Without storage permission, a rationale dialog is shown when the platform asks for one
        // and the request is made from its OK button; otherwise the request is made at once, using
        // the sound type as request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, since the dialog
                                        // answers after this method has returned.
                                        ActivityCompat.requestPermissions(Audio538218.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear the pending request
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        // Clear the pending request
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Clear the pending request
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the sound is set now and the pending pair cleared.
        switch (requestCode) {
            case 1:
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clear the pending information
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // PlaylistManagerReceiver; maxAgeMillis is passed through for the manager to apply.
        Intent intent = new Intent("com.om.kaltoum2019.Audio538218.PlaylistManager.action.LOAD", null, this, Audio538218_PlaylistManager.class);
        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.FILENAME", "Audio538218_playlist.json");
        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Fetch state is cleared at once and the dialog work is posted to the main handler, so a
        // callback on another thread can call this.
        metadataTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss the "Getting track info" dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Update track info strings.
                    if (info != null && info != TrackInfo.empty()) {
                        String ls = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title becomes the track
                        // title, a blank line and the song title; server status, listeners, peak,
                        // maximum and bitrate fill the stream section, one per line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "" +
                                getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied, so their rows are hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Scroll restarts at the top for new info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.file);
                }
            });
        }
    }

    /**
     * Fills the track info dialog, when it is open, from the track info fields.
     */
    void refreshTrackInfo() {
        // Refills an open dialog through onPrepareDialog.
        if (trackInfoDialog != null) {
            onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
        }
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastText) {
        // The local list reshuffles whenever shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Let the service use the same shuffled order
                boolean isShuffled = false;
                // The service's list copies the local shuffle order when the service has no items
                // or both sizes match, so both lists step through tracks in the same order;
                // otherwise it shuffles itself. For example, 12 local positions and 12 service
                // items are copied.
                if (playlist != null) {
                    if (playlist.shuffleOrder != null && (serviceList.items == null || serviceList.items.size() == 0 || playlist.shuffleOrder.size() == serviceList.items.size())) {
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        isShuffled = true;
                    }
                }
                if (!isShuffled) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by enum name under PLAYLIST_MODE; commit writes before returning, so
                // loadShuffleMode sees the new value.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
        // Repeat mode goes to the service, the local list and the stored preference, so all three
        // agree.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRingtoneForItem(int index, int ringtoneType) {
        // Needs external storage mounted read-write; a read-only mount is refused with a toast
        // naming the sound type.
        boolean hasExternal = "mounted".equals(Environment.getExternalStorageState());
        if (hasExternal) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    // Live streams are rejected, as are ringtones on a device without a phone;
                    // otherwise SetRingtoneService receives the item, the playlist folder and the
                    // sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio538218.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.om.kaltoum2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.om.kaltoum2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.om.kaltoum2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeString) {
        // The view is looked up on first use and cached; when the layout has no such view, nothing
        // is set.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void playTrack(int index) {
        // Moves the local current index first, then reads the item through the adapter's playlist;
        // with no item or no service, nothing is started.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null);
        if (item != null && audioService != null) {
            // The service receives this playlist before the PLAY intent names the index, so the
            // index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.cacheMode = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.om.kaltoum2019.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // Bind to the service, in case of a rebuild
            if (!serviceBound) {
                // If the service is not bound yet it is bound with the same intent, and
                // audioConnection refreshes the controls once connected.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the UI in case the AudioService internal state has already been changed
                updatePlaybackUi();
            }
        }
    }

    private static String getEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private void updatePlayPauseButtons(boolean isStarting) {
        // Pause shows only while a track is starting on this activity's playlist, and play shows
        // in every other case, so exactly one of the two is visible.
        boolean isPlaying = isStarting && isPlayingCurrentPlaylist();
        // Play
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            // SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE only switches the
            // tint to active.
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK and ALL_TRACKS use the active tint with their own icons; OFF and unknown
            // modes use the plain repeat icon with the inactive tint.
            switch (mode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlaybackUi() {
        // Seek bar
        seekBar = findViewById(R.id.seekbar);
        // The seek bar is looked up on every call because onStop clears the field; without one
        // nothing here changes.
        if (seekBar != null) {
            // The service plays this list: the bar's maximum is the duration, position and both
            // times come from the service, and the once-a-second updater starts while playing.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Initialize the seek bar to match the current state
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when no title view is cached, no text
                    // was set, or the no-track text shows.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // pos is reused for the duration; -1 shows 0:00.
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only while the service still plays this list; the time text
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Set everything to the uninitialized state
            seekBar.setEnabled(false);
            // Otherwise everything is reset: bar disabled at 0, both times 0:00, title no_track,
            // blink stopped and rows redrawn.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            // Tell the track list view to refresh.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist through setCurrentPlaylist, so it is set before the SAVE
        // intent goes out.
        Intent intent = new Intent("com.om.kaltoum2019.Audio538218.PlaylistManager.action.SAVE", null, this, Audio538218_PlaylistManager.class);
        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.FILENAME", "Audio538218_playlist.json");
        Audio538218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the new playlist to AudioService. If the service has the same playlist,
     * the current track is carried over to the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Works on the service's list only when both the service and the new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                Playlist current = playlist;
                // isIdentical is true when the activity's playlist is the service's list object or
                // matches it field by field; a null activity playlist counts as different.
                boolean isIdentical = true;
                if (current != serviceList) {
                    if (current instanceof Playlist) {
                        if (!Equality.areEqual(serviceList.name, current.name)
                                || !Equality.areEqual(serviceList.id, current.id)
                                || !Equality.areEqual(serviceList.ownerClass, current.ownerClass)
                                || !Equality.areEqual(serviceList.folder, current.folder)
                                || !Equality.areEqual(serviceList.shuffleMode, current.shuffleMode)
                                || !Equality.areEqual(serviceList.source, current.source)
                                || !Equality.areEqual(serviceList.repeatMode, current.repeatMode)
                                || !Equality.areEqual(serviceList.buildMode, current.buildMode)
                                || !Equality.areEqual(serviceList.items, current.items)
                                || !Equality.areEqual(serviceList.shuffleOrder, current.shuffleOrder)) {
                            isIdentical = false;
                        }
                    } else {
                        isIdentical = false;
                    }
                }
                if (!isIdentical) {
                    // A service list that is a different playlist is left alone, and the new list
                    // is not handed over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the current item in the new list
                    int currentTrack = serviceList.getCurrentIndex();
                    // The service's own index is kept when its item is still the service's current
                    // item; otherwise the new list is searched for an equal item, then for the
                    // same file ignoring case. For example, a playing file found at index 3 of the
                    // new list sets its index to 3.
                    if (currentTrack == -1 || !AudioItem.isSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        currentTrack = -1;
                        if (currentItem != null) {
                            // Look for the same item first, then for the same file
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentTrack = i;
                                        break;
                                    }
                                }
                            }
                            if (currentTrack == -1) {
                                String file = currentItem.file;
                                if (newPlaylist.items != null && file != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (file.equalsIgnoreCase(newPlaylist.items.get(i).file)) {
                                            currentTrack = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index left at -1 keeps the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list records the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.cacheMode = 0;
        }
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when no title view exists.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    void stopTitleBlink() {
        // Needs the current time view; without it nothing is stopped.
        if (blinker != null && currentTimeView != null) {
            // Remove the blink runnable so playback progress can show through.
            blinker.handler.removeCallbacks(blinker.blinkRunnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (blinker != null) {
            // Start the blink runnable so playback progress can be hidden.
            if (!blinker.running) {
                // Guarded by running, so repeated calls do not stack ticks.
                blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays, seeded with an
        // empty playlist carrying the name, source and stored modes; it saves after expanding and
        // answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.om.kaltoum2019.Audio538218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio538218_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio538218/playlist_979380_855799_538218";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio538218_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio538218_track_files);
        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio538218_track_titles);
        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio538218_track_descriptions);
        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio538218_track_types);
        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.FILENAME", "Audio538218_playlist.json");
        intent.putExtra("com.om.kaltoum2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    private void refreshTrackList() {
        // Does nothing without the list view.
        if (trackList == null) {
            return;
        }
        // The first call creates the adapter with this activity in all three listener roles; later
        // calls swap in the current playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // UI: Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first fully visible row stored by savePlaybackPosition, or 0 when
            // none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start the requested track if the service is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist;
            // && binds tighter than ||, so a stopped service always qualifies. The requested index
            // is consumed even when playback does not start.
            if (autoPlayTrack >= 0) {
                boolean wasAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !wasAlreadyPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without either request nothing is started.
                if (!autoPlayFirst) {
                    // No request to autoplay track zero, so do nothing.
                    return;
                }
                boolean wasAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !wasAlreadyPlaying) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, apart from the per-activity
        // preferences that hold the scroll position.
        return getSharedPreferences("com.om.kaltoum2019.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored value must be a RepeatMode name, with OFF as default; the fallbacks below
            // are reached only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playerMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as loadRepeatMode, with SEQUENTIAL as default.
            playerMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playerMode == null) {
            if (playlist != null) {
                playerMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playerMode = audioService.getShuffleMode();
            } else {
                playerMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playerMode;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Save the list scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        // Also stores the playlist's playback state name and current index; the
                        // state must not be null here.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds the same playlist as this activity; many UI paths act only
        // in that case.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings grant is not checked, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean cachedFileExists(String path) {
        // A null or empty path and an unbound cache service count as missing; otherwise the path
        // is resolved through the cache service before checking the file.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            // Only the three RingtoneManager types are accepted; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void startRefreshIndicator() {
        // Without the menu item yet, start the indicator once the menu is created
        boolean pending;
        // With the refresh item present a spinner becomes its action view; otherwise
        // startProgressWhenReady records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    void stopRefreshIndicator() {
        // Removing the action view brings back the refresh icon; the pending flag is cleared
        // either way.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void applyToolbarColors(int color) {
        // -1 means no swatch color: the active tint then comes from the toolbar theme, and stays
        // as it was when the theme attribute is missing.
        if (color != -1) {
            activeColor = color;
        } else {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        // Inactive starts equal to active and becomes the theme's disabled variant when a toolbar
        // theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.wrapTheme(this, toolbarTheme), activeColor);
        }
        ImageView iv;
        iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive; their update methods switch the tint when a mode is
        // on.
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // Total time
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Build the dialog; the cancel button uses the same click listener
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Store the pending request code and play index
        pendingRequestCode = requestCode;
        // Stored first, since the answer comes back through onActivityResult with
        // REQUEST_MANAGE_WRITE_SETTINGS.
        pendingItemIndex = itemIndex;

        // Rationale: Request WRITE_SETTINGS so we can replace the ringtone.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the Manage Write Settings activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings page for this app's package.
                                intent.setData(Uri.parse("package:com.om.kaltoum2019"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the pending request
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                // Clear the pending request
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the pending request
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isNewBadHtml(String file) {
        // True for any non-null file different from lastBadHtml; while lastBadHtml is null, every
        // non-null file counts as new.
        return file != null && !file.equals(lastBadHtml);
    }

}
