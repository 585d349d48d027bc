/*
 * Models a playlist as a list of AudioItem tracks plus a cursor. The cursor moves through either
 * index order or a stored shuffled permutation, following the repeat rules. Playlists come from
 * three places: Builder, from resource arrays; PlaylistExpander, which also fetches .pls and .m3u
 * files and splices in their streams; and a PlaylistFile read back from the app's JSON storage.
 * PlaylistFile also writes a playlist back out as JSON. The shuffled order is redrawn whenever its
 * length no longer matches the item count.
 */
package com.om.kaltoum2019;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * An ordered list of tracks with a cursor, the repeat and shuffle modes, and the shuffled order.
 * The screen and AudioService share one instance, so a move made by either is seen by both.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum Source {
        /** built by the app from its track arrays */
        AUTOMATIC
    }

    public enum AdvanceReason {
        /** the user asked for another track */
        MANUAL,
        /** the track played to its end */
        TRACK_ENDED
    }

    /**
     * Shared by every playlist and created on demand by prepare, which shuffle calls itself.
     */
    private static Random random;

    /**
     * Compared by isSamePlaylist.
     */
    String id;
    String name;
    String folder;
    /**
     * The runtime class name of the context a Builder(Context) was made with.
     */
    String ownerClass;
    String coverImage;
    String description;
    String category;
    Source source;
    Builder.BuildMode buildMode;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items;
    /**
     * The play order while shuffling: a permutation of the item indexes.
     */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; getItem-based reads return null for any index outside the list.
     */
    private int currentIndex = -1;

    private Playlist(Builder builder) {
        // With no id, the name becomes the identity that isSamePlaylist compares.
        this.id = builder.id != null ? builder.id : builder.name;
        this.name = builder.name;
        this.ownerClass = builder.activityClassName;
        this.coverImage = builder.coverImage;
        this.description = builder.description;
        this.category = builder.category;
        this.source = builder.source;
        this.buildMode = builder.buildMode;
        this.shuffleMode = builder.shuffleMode;
        this.repeatMode = builder.repeatMode;
        // Copies the builder's list, so adding to the builder afterwards leaves this playlist
        // unchanged.
        this.items = new ArrayList<>(builder.items);
    }

    /**
     * Restores a saved playlist. The cursor starts at -1 and the shuffle order is drawn on first
     * use.
     */
    Playlist(PlaylistFile file, Context context) {
        this.id = file.id;
        this.name = file.name;
        this.folder = file.folder;
        this.ownerClass = file.ownerClass;
        this.shuffleMode = file.shuffleMode;
        this.repeatMode = file.repeatMode;
        this.items = new ArrayList<>(file.items);
    }

    /**
     * Makes the random source that shuffling draws from.
     */
    static synchronized void prepare() {
        // synchronized plus this check make sure only one Random is created, even when several
        // threads call at once.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the screen's track types hold a playlist-file entry, which the playlist manager
     * expands into the tracks that file lists.
     */
    static boolean isExpandable(Context context) {
        // Matches the PLAYLIST constant's name, so the resource array must spell it exactly.
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio538218_track_types)).contains(AudioItem.Type.PLAYLIST.name());
    }

    int size() {
        // A null list counts as empty, so the index and move methods work before items are set.
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemFile(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.file : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isSamePlaylist(Playlist other) {
        // Identity is the id alone, so two playlists whose ids are both null match.
        return other != null && Equality.areEqual(id, other.id);
    }

    /**
     * Draws a new play order for shuffling.
     */
    void shuffle() {
        // Shuffles a fresh 0..size-1 list, so the result is always a full permutation: three items
        // may give [2, 0, 1].
        prepare();
        List<Integer> order = sequentialOrder();
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Redraws when the item count changed since the last shuffle. A change that keeps the
            // count keeps the old order.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call, so it always matches the current size.
        return sequentialOrder();
    }

    private List<Integer> sequentialOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next track of the play order. At a track's end ONE_TRACK keeps the
     * cursor where it is. Past the last track the cursor wraps around under ALL_TRACKS; otherwise
     * it stays and false is returned. With no current track the first of the order is next.
     */
    boolean moveToNext(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // Only an automatic end repeats the track, so a MANUAL next under ONE_TRACK still
        // advances. Without a valid current track it falls through to the normal move.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 for a cursor of -1, so the first entry of the order is taken. With
        // order [2, 0, 1] and cursor 0, position is 2 and the cursor moves to 1.
        int position = order.indexOf(currentIndex) + 1;
        // From the last entry, such as cursor 1 in [2, 0, 1], position is 3. ALL_TRACKS restarts
        // at entry 0 (track 2); the other modes leave the cursor where it is and report false.
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track of the play order, wrapping to the last under
     * ALL_TRACKS; otherwise the first track stays and false is returned.
     */
    boolean moveToPrevious() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playOrder();
        // A cursor of -1 gives position -2 and is handled like the first track: it wraps to the
        // last entry only under ALL_TRACKS.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Collects settings and tracks. build copies them into a new Playlist, so one builder can make
     * several playlists.
     */
    static class Builder {
        enum BuildMode {
            /** the tracks come from the screen's resource arrays */
            RESOURCES
        }

        String id;
        String name;
        String coverImage;
        String description;
        String category;
        String activityClassName;
        Source source;
        BuildMode buildMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        final List<AudioItem> items = new ArrayList<>();

        Builder() {
        }

        Builder(Context context) {
            // The context's runtime class name becomes the playlist's ownerClass.
            this.activityClassName = context.getClass().getName();
        }

        /**
         * Adds one track per file; the other arrays are read at the same index, and a missing
         * title or description is empty. A type is an AudioItem.Type name.
         */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // files sets the count. types needs an entry for each file, and an unknown type name
            // makes valueOf throw IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                // Goes through addTrack, so a subclass override such as PlaylistExpander's sees
                // every track.
                addTrack(files[i], i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "", AudioItem.Type.valueOf(types[i]));
            }
            return this;
        }

        void addTrack(String file, String title, String description, AudioItem.Type type) {
            items.add(new AudioItem(file, title, description, type));
        }

        Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Builds a playlist from the track arrays, replacing each playlist-file entry with the tracks
     * that file lists. An entry whose file can't be fetched stays as it is.
     */
    static class PlaylistExpander extends Builder {
        enum ExpanderState {
            PENDING, RUNNING, COMPLETE, CANCELLED
        }

        /**
         * volatile so a cancel from another thread is seen by the expanding thread at its next
         * check.
         */
        volatile ExpanderState state = ExpanderState.PENDING;

        PlaylistExpander(String id, Source source) {
            this.id = id;
            this.source = source;
            this.buildMode = BuildMode.RESOURCES;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start leaves the builder empty and the state CANCELLED.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
                // This may fetch playlist files over the network, so expand must not run on the
                // main thread.
                addTracks(files, titles, descriptions, types);
            }
            // A cancel during the run keeps CANCELLED; tracks added before the cancel stay in the
            // builder.
            if (!isCancelled()) {
                state = ExpanderState.COMPLETE;
            }
            return this;
        }

        @Override
        void addTrack(String file, String title, String description, AudioItem.Type type) {
            // Checked for each entry, so a cancel drops every entry not yet reached.
            if (isCancelled()) {
                return;
            }
            if (type == AudioItem.Type.PLAYLIST) {
                try {
                    // Tracks are added only after the whole file has been read. A failed fetch
                    // therefore adds none of its tracks and falls through to keep the entry
                    // itself.
                    for (String[] track : readPlaylistFile(file)) {
                        // Each fetched track becomes a STREAM, titled from the file, with the
                        // playlist entry's description.
                        super.addTrack(track[0], track[1], description, AudioItem.Type.STREAM);
                    }
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.addTrack(file, title, description, type);
        }

        /**
         * Fetches a .pls or .m3u file (told apart by the URL's path) and returns its tracks as
         * {url, title} pairs. A track without a title is named by its URL.
         */
        private static List<String[]> readPlaylistFile(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // String.valueOf turns a missing path into text that doesn't end in .pls; any path
                // not ending in .pls is read as m3u.
                boolean pls = String.valueOf(Uri.parse(url).getPath()).toLowerCase(Locale.US).endsWith(".pls");
                // pls: FileN= and TitleN= lines, keyed by N; m3u: a URL per line, titled by the
                // #EXTINF line before it
                TreeMap<Integer, String[]> plsTracks = new TreeMap<>();
                List<String[]> tracks = new ArrayList<>();
                String title = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (pls) {
                        String key = line.toLowerCase(Locale.US);
                        int eq = line.indexOf('=');
                        boolean isFile = key.startsWith("file");
                        // Lines such as [playlist] or NumberOfEntries=2 fail this test and are
                        // skipped.
                        if (eq > 0 && (isFile || key.startsWith("title"))) {
                            try {
                                Integer n = Integer.valueOf(line.substring(isFile ? 4 : 5, eq).trim());
                                String[] track = plsTracks.get(n);
                                if (track == null) {
                                    track = new String[2];
                                    plsTracks.put(n, track);
                                }
                                track[isFile ? 0 : 1] = line.substring(eq + 1).trim();
                            } catch (NumberFormatException e) {
                                // not a numbered entry
                            }
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // #EXTINF:-1,Morning Show gives the title Morning Show to the next URL
                        // line.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new String[]{new URL(new URL(url), line).toString(), title});
                        title = null;
                    }
                }
                // TreeMap puts the pls tracks in entry-number order, whatever order the lines came
                // in. A number with only a Title line has no URL and is dropped.
                for (String[] track : plsTracks.values()) {
                    if (track[0] != null) {
                        tracks.add(new String[]{new URL(new URL(url), track[0]).toString(), track[1]});
                    }
                }
                for (String[] track : tracks) {
                    if (track[1] == null || track[1].length() == 0) {
                        track[1] = track[0];
                    }
                }
                return tracks;
            } finally {
                // disconnect runs even when the status check or the parsing throws.
                connection.disconnect();
            }
        }
    }

    /**
     * A playlist as stored in the playlist manager's JSON file.
     */
    static class PlaylistFile {
        enum FileState {
            PENDING, LOADING, SAVING, COMPLETE, FAILED, CANCELLED
        }

        /**
         * volatile so another thread can cancel a load in progress.
         */
        volatile FileState state = FileState.PENDING;
        String id;
        String name;
        String folder;
        String ownerClass;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        List<AudioItem> items = new ArrayList<>();
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        long timestamp;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.folder = playlist.folder;
            this.ownerClass = playlist.ownerClass;
            this.shuffleMode = playlist.shuffleMode;
            this.repeatMode = playlist.repeatMode;
            // Copies the list, so later additions or removals on the playlist don't change what
            // gets saved.
            this.items = new ArrayList<>(playlist.items);
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file from the app's files. A missing file throws FileNotFoundException; a file
         * that isn't a playlist leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // openFileInput comes before the try, so a missing file throws with nothing opened
            // that needs closing.
            state = FileState.LOADING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // A cancel stops the read; the next check returns with the state CANCELLED and the
                // fields untouched.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // These four keys may be absent and are then read back as null.
                id = json.optString("id", null);
                name = json.optString("name", null);
                folder = json.optString("folder", null);
                ownerClass = json.optString("ownerClass", null);
                // Required keys: a missing one throws JSONException and a bad mode name throws
                // IllegalArgumentException, and both end in FAILED.
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                // The old items are replaced only once the items array has been found.
                items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(AudioItem.fromJson(array.getJSONObject(i)));
                }
                state = FileState.COMPLETE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
            } finally {
                // Closes on every path, failure and cancel included; an IOException from the read
                // still propagates after the close.
                in.close();
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        void write(DataOutputStream out) throws IOException {
            // Set before the JSON is built, so the field and the saved value agree.
            timestamp = System.currentTimeMillis();
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : items) {
                    array.put(item.toJson());
                }
                // org.json's put drops a key whose value is null, so a null id, name, folder or
                // ownerClass is left out and load reads it back as null.
                JSONObject json = new JSONObject()
                        .put("id", id)
                        .put("name", name)
                        .put("folder", folder)
                        .put("ownerClass", ownerClass)
                        .put("shuffleMode", shuffleMode.name())
                        .put("repeatMode", repeatMode.name())
                        .put("timestamp", timestamp)
                        .put("items", array);
                // Writes the bytes only; closing and flushing the stream are left to the caller.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers handle IOException alone.
                throw new IOException(e);
            }
        }
    }
}
