/*
 * Plays a playlist in a Service that is both started and bound. Start intents carry play, pause,
 * stop, previous and next actions; onStartCommand steers the Playlist cursor, and startItem builds
 * a fresh MediaPlayer for each track that prepares asynchronously and starts in onPrepared.
 * Completion advances the playlist or stops, and errors stop with a message. The service binds
 * AudioCacheService at creation to find downloaded copies and saved positions, and a static
 * instance lets playlist loaders hand over an updated list on the main thread. setState keeps the
 * service's state and the playlist's playbackState in step.
 */
package com.om.kaltoum2019;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of its playlist with MediaPlayer: an asset under the playlist's folder, a
 * downloaded copy from the cache, a file, or a URL. Every change of state, track, text and
 * position is broadcast locally for the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    static final String ACTION_PLAY = "com.om.kaltoum2019.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.om.kaltoum2019.audio.action.PAUSE";
    static final String ACTION_STOP = "com.om.kaltoum2019.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.om.kaltoum2019.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.om.kaltoum2019.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.om.kaltoum2019.extra.TRACK_INDEX";

    /**
     * The running service, so the playlist manager's statics can hand it a new list.
     */
    private static AudioService instance;
    /**
     * Posting to the main looper lets loaders on background threads hand over a list without
     * touching the service's fields off the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 0 plays a downloaded copy from the cache when there is one.
     */
    int cacheMode;
    /**
     * When true, onPrepared seeks to the position saved in the track's cache record before
     * starting.
     */
    private boolean keepPosition;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * Set only for tracks played straight from an http or https URL; assets and cached copies
     * clear it.
     */
    private boolean streaming;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // bindService connects asynchronously, so until this runs cacheService is null and
            // playback uses no cached copies or saved positions.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while bound; the
        // matching unbind is in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // The static is cleared only while it still points here, so a later instance that has
        // already registered itself is left in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and does nothing.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                // Pause acts only while Playing. During Preparing it is ignored, and the track
                // still starts once prepared.
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL tells the playlist the user skipped, while onCompletion passes TRACK_ENDED,
            // so the playlist can tell the two apart.
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index, resuming it when it is the paused track. An index out of range
     * plays the current track, or with none the first of the play order.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with no current track asks moveToNext for one, and nothing
            // plays if it finds none. With a valid current index, that track is played or resumed.
            if (!playlist.isValidIndex(playlist.getCurrentIndex()) && !playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Resumes only when the same track is paused. Because equals compares content, an equal
        // item from a reloaded list still resumes.
        if (state == PlaybackState.Paused && item.equals(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startItem(item);
        }
    }

    private void startItem(AudioItem item) {
        // Each track gets a new MediaPlayer, and the old one is released first, so only one player
        // holds audio resources.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        // Listeners hear the track change and its text before preparation ends, with state already
        // Preparing.
        broadcast(new Intent("com.om.kaltoum2019.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.om.kaltoum2019.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.om.kaltoum2019.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            String cachedPath = getCachedPath(item);
            streaming = false;
            // Sources in order: assets always come from the package, then a cached copy when
            // getCachedPath allows one, and otherwise the file string as given, a path or a URL.
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = item.isStream();
                player.setDataSource(item.file);
            }
            // prepareAsync returns at once; later, onPrepared starts playback or onError calls
            // fail.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A bad asset name, missing file or rejected URL ends in fail, which stops playback
            // and broadcasts an error naming the track.
            fail();
        }
    }

    /**
     * The downloaded copy of the item, when the cache holds one and cacheMode allows it.
     */
    private String getCachedPath(AudioItem item) {
        if (cacheMode == 0 && cacheService != null && !item.isAsset() && cacheService.isCached(item.file)) {
            // getFilePath gives the record's stored path, which getCachedFilePath turns into the
            // file to open. The exists check skips a record whose file has been removed, and
            // playback then falls back to the source.
            String path = cacheService.getCachedFilePath(cacheService.getFilePath(item.file));
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (keepPosition && cacheService != null) {
            int position = cacheService.getItem(currentItem.file).playbackPosition;
            // A saved position of 0 or less leaves playback at the start.
            if (position > 0) {
                mp.seekTo(position);
            }
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the playlist decides whether another follows; when it returns
        // false, the player is released and Stopped is broadcast.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            startItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops on a track that can't be played, then tells why.
     */
    private void fail() {
        String name = getNowPlayingText();
        stop();
        broadcast(new Intent("com.om.kaltoum2019.broadcast.ERROR").putExtra("com.om.kaltoum2019.extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play, name)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcast(new Intent("com.om.kaltoum2019.broadcast.STATE_CHANGED")
                .putExtra("com.om.kaltoum2019.extra.STATE", state.name())
                .putExtra("com.om.kaltoum2019.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Hands a loaded playlist to a running service that holds the same playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * Hands an expanded playlist to a running service that holds the same playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        takeOver(playlist);
    }

    /**
     * The service takes the new list on the main thread, with the cursor on the track it plays.
     */
    private static void takeOver(final Playlist newPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // isSamePlaylist decides whether the new list replaces the playing one; a
                // different playlist is ignored, so it never interrupts playback.
                if (service != null && newPlaylist != null && newPlaylist.isSamePlaylist(service.playlist)) {
                    // indexOf uses AudioItem.equals, so the playing track is found in the new list
                    // by content, and it gives -1 when the track is missing.
                    newPlaylist.setCurrentIndex(newPlaylist.items.indexOf(service.currentItem));
                    service.setPlaylist(newPlaylist);
                }
            }
        });
    }

    PlaybackState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the player holds a prepared track, playing or paused.
     */
    boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    boolean isStreaming() {
        return streaming;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    void setKeepPosition(boolean keepPosition) {
        this.keepPosition = keepPosition;
    }

    int getCurrentPosition() {
        // Returns -1 while stopped or preparing, when the player has no position to report.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcast(new Intent("com.om.kaltoum2019.broadcast.POSITION_CHANGED").putExtra("com.om.kaltoum2019.extra.SEEK_POSITION", position));
        }
    }

    /**
     * The current track's title, or its file when it has none; empty with no track.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // For example, a track with an empty title and file a.mp3 shows a.mp3.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.file;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and shuffle as SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }
}
