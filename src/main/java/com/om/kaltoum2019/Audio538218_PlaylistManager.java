/*
 * IntentService that loads, expands and saves a playlist in the background and reports each
 * outcome through local broadcasts. LOAD, EXPAND and SAVE intents run one at a time on the worker
 * thread in onHandleIntent. CANCEL is acted on in onStartCommand on the main thread, which is why
 * the cancel flag, the current file and the expander are volatile. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so the static readStatus helpers
 * can answer for other components. A loaded or expanded playlist is handed on through the static
 * currentPlaylist, which EXPAND and SAVE read back instead of taking a playlist from the intent.
 */
package com.om.kaltoum2019;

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

public class Audio538218_PlaylistManager extends IntentService {
    /**
     * Shared prefix of the action and broadcast names; without its trailing dot it also names the
     * preferences file.
     */
    final private static String ACTION_PREFIX = "com.om.kaltoum2019.Audio538218.PlaylistManager.";
    final public static String ACTION_LOAD = Audio538218_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    final public static String ACTION_EXPAND = Audio538218_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    final public static String ACTION_SAVE = Audio538218_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    final public static String ACTION_CANCEL = Audio538218_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    final public static String PLAYLIST_LOADED_BROADCAST_ACTION = Audio538218_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    final public static String PLAYLIST_EXPANDED_BROADCAST_ACTION = Audio538218_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    final public static String PLAYLIST_SAVED_BROADCAST_ACTION = Audio538218_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    final public static String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = Audio538218_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    final public static String PLAYLIST_ERROR_BROADCAST_ACTION = Audio538218_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

    final public static String EXTRA_FILENAME = "com.om.kaltoum2019.PlaylistManager.extra.FILENAME";
    final public static String EXTRA_PLAYLIST_ID = "com.om.kaltoum2019.PlaylistManager.extra.PLAYLIST_ID";
    final public static String EXTRA_STATUS = "com.om.kaltoum2019.PlaylistManager.extra.STATUS";

    /**
     * Set only by a CANCEL intent on the main thread and read on the worker thread; nothing here
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Last status set on this instance; error and not-loaded broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file being loaded or saved and the expander being run, kept so CANCEL and onDestroy can
     * flag them while the work is in progress.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Maximum age of a stored playlist in milliseconds; 0 or less accepts any age, and an intent
     * without this extra gets one day.
     */
    final private static String EXTRA_MAX_AGE = "com.om.kaltoum2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources handed to the expander; a missing extra gives 0.
     */
    final public static String EXTRA_FILES_RES_ID = "com.om.kaltoum2019.PlaylistManager.extra.FILES_RES_ID";
    final public static String EXTRA_TITLES_RES_ID = "com.om.kaltoum2019.PlaylistManager.extra.TITLES_RES_ID";
    final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.om.kaltoum2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final public static String EXTRA_TRACK_TYPES_RES_ID = "com.om.kaltoum2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra isn't empty; a null filename passes this check, and
     * savePlaylist then reports ERROR_SAVING.
     */
    final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.om.kaltoum2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    final private static String PLAYLIST_MANAGER_PREF_NAME = Audio538218_PlaylistManager.ACTION_PREFIX.substring(0, Audio538218_PlaylistManager.ACTION_PREFIX.length()-1);
    final private static String PLAYLIST_MANAGER_PREF_KEY_STATUS = "STATUS";

    /**
     * Shared by every instance and caller in the process: LOAD and EXPAND write it, while EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return Audio538218_PlaylistManager.ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return Audio538218_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio538218_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus even after the service has
     * stopped; it gives UNKNOWN when nothing is stored, and Enum.valueOf throws if the stored text
     * matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(Audio538218_PlaylistManager.PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(Audio538218_PlaylistManager.PLAYLIST_MANAGER_PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(Audio538218_PlaylistManager.PLAYLIST_MANAGER_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return Audio538218_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio538218_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio538218_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 makes loadPlaylist accept a stored copy whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String playlistFileName) {
        Intent intent = new Intent(Audio538218_PlaylistManager.ACTION_LOAD, null, context, Audio538218_PlaylistManager.class);
        intent.putExtra(Audio538218_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        intent.putExtra(Audio538218_PlaylistManager.EXTRA_MAX_AGE, 0l);
        return intent;
    }

    public Audio538218_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio538218_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so only receivers registered in this app's
        // process get them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Runs on the main thread when an intent arrives, so CANCEL takes effect while LOAD,
        // EXPAND or SAVE is still running on the worker thread. The cancel intent is still passed
        // to super and queued, and onHandleIntent then ignores it.
        if(intent != null) {
            final String action = intent.getAction();
            if (Audio538218_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if(this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (Audio538218_PlaylistManager.ACTION_LOAD.equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String playlistFileName = intent.getStringExtra(Audio538218_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(Audio538218_PlaylistManager.EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename is reported as ERROR_LOADING without touching storage.
                if(playlistFileName == null || "".equals(playlistFileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(playlistFileName, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(playlistFileName, maxAge);

                // Checked after the load even if it succeeded, so a cancelled load never replaces
                // currentPlaylist; any of the three cancel signals is enough.
                if(this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(playlistFileName, null);
                    return;
                }

                // loadPlaylist returns null for stale, missing, unreadable, failed or cancelled
                // files, and its status, for example STALE or NOT_FOUND, travels with the
                // not-loaded broadcast.
                if (playlist != null) {

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio538218_PlaylistManager.PLAYLIST_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast goes out, so receivers
                        // can fetch it with getCurrentPlaylist.
                        Audio538218_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                        broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio538218_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                    this.broadcastManager.sendBroadcast(broadcastIntent);

                }
            }

            else if (Audio538218_PlaylistManager.ACTION_EXPAND.equals(action)) {

                // Expands whatever playlist currentPlaylist holds, normally left there by an
                // earlier LOAD.
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = Audio538218_PlaylistManager.getCurrentPlaylist();

                if(playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts below can name the playlist.
                String playlistId = playlist.id;
                final int titlesId = intent.getIntExtra(Audio538218_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int filesId = intent.getIntExtra(Audio538218_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int typesId = intent.getIntExtra(Audio538218_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(Audio538218_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final String playlistFileName = intent.getStringExtra(Audio538218_PlaylistManager.EXTRA_FILENAME);
                final boolean shouldSaveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(Audio538218_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // A CANCEL seen before work starts ends the expansion without reading any
                // resources.
                if(this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null) {
                    Resources resources = this.getResources();
                    if (resources == null) {
                        // leave expandedPlaylist null to report error below
                    } else {
                        // Stored in the field before it runs so a CANCEL or onDestroy during
                        // expand() can reach it; each of the four ids must name a string-array
                        // resource, or getStringArray throws.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                        if(expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] types = resources.getStringArray(typesId);
                            expander.name = playlist.name;
                            expander.coverImage = playlist.coverImage;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Cancellation wins over a result: even a fully built playlist is dropped when the
                // expander reports cancelled.
                if(this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if(expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and the
                    // broadcast sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio538218_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio538218_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on the same worker thread after the broadcast, moving the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    if(shouldSaveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, playlistFileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }

            }

            else if (Audio538218_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves currentPlaylist; a null playlist or a null or empty filename ends in
                // ERROR_SAVING.
                this.savePlaylist(Audio538218_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio538218_PlaylistManager.EXTRA_FILENAME));
            }

            else if (Audio538218_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancel intents are handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {

        // Unless a save is under way, a file still loading or saving is flagged cancelled and a
        // pending or running expander is cancelled, so anything still using them sees the
        // cancellation.
        if(this.status != PlaylistStatus.SAVING &&
                this.playlistFile != null && (this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if(this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value once this
     * returns.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences preferences = this.getSharedPreferences(Audio538218_PlaylistManager.PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);

        if(preferences != null) {

            final SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString(Audio538218_PlaylistManager.PLAYLIST_MANAGER_PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Example: maxAge of one day and a file stamped 30 hours ago gives age 108,000,000 ms, over
     * 86,400,000, so the status is STALE and null comes back; a timestamp later than now also
     * counts as stale unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAge) {

        Playlist playlist = null;

        this.playlistFile = new Playlist.PlaylistFile();
        if(this.playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, playlistFileName);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long age = (now - this.playlistFile.timestamp);
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(this.playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears only of fresh playlists.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, final String playlistFileName) {

        if(playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFileName, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // A new file wrapper replaces the one from loading, so a CANCEL now targets this save.
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        if(this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
            DataOutputStream fos = null;
            try {
                // The finally flushes and closes the stream on success and failure alike; an
                // IOException from writing or closing reaches the outer catch, and the code falls
                // through to ERROR_SAVING.
                try {
                    fos = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFileName, Context.MODE_PRIVATE)));
                    this.playlistFile.write(fos);
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.COMPLETE;
                } catch (IOException e) {
                    this.playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
                    throw e;
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            throw e;
                        }
                    }
                }
                // Reached only when writing and closing both succeeded.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio538218_PlaylistManager.PLAYLIST_SAVED_BROADCAST_ACTION);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_FILENAME, playlistFileName);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(playlistFileName, null);

    }

    /**
     * Every failure and cancellation uses this one action; receivers tell them apart by the status
     * name, and the filename and id extras are added only when non-null.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio538218_PlaylistManager.PLAYLIST_ERROR_BROADCAST_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_STATUS, this.status.name());
        if(playlistFileName != null)
            broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_FILENAME, playlistFileName);
        if(playlistId != null)
            broadcastIntent.putExtra(Audio538218_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

}
