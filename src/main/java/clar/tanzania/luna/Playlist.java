/*
 * Holds one screen's track list, its current track and its shuffle and repeat modes, and steps
 * through the tracks in list order or shuffle order. Three nested helpers feed it:
 * PlaylistExpander builds a screen's template or resource-backed playlist, Expander fills tracks
 * from string arrays on a worker thread, and Loader reads or writes the whole playlist as one JSON
 * object with a timestamp. Play order goes through a position in shuffleOrder that maps back to an
 * index, so currentIndex is an index into items, not a play position.
 */
package clar.tanzania.luna;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * The tracks of one screen, with the current track and the play modes. The screen and AudioService
 * share one instance without locks, so it is only touched on the main thread (see checkState);
 * the playlist manager builds new instances on its worker thread before handing them over.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum RefreshMode { AUTOMATIC }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String playlistId;
    public String name;
    /** The class name of the activity that owns the playlist. */
    public String sourceId;
    /** The asset folder that asset track uris are relative to. */
    public String folder;
    /**
     * These keys and the track keys below are set only by Expander.build; they are saved and
     * loaded with the rest.
     */
    public String filesKey;
    public String titlesKey;
    public String descriptionsKey;
    public int version;
    public int sortMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * When its size matches items, it lists each item index once, in play order.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * -1 means no current track; getItem and getPlayPosition treat any out-of-range value the same
     * way.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the playlist that loader.load read. The player state is not saved, so it starts as
     * Stopped.
     */
    public Playlist(Loader loader, Context context) {
        // loader.load must have succeeded first; otherwise saved is null and this throws
        // NullPointerException. The lists are taken over as they are, so the loader and this
        // playlist share them.
        Playlist saved = loader.playlist;
        playlistId = saved.playlistId;
        name = saved.name;
        sourceId = saved.sourceId;
        folder = saved.folder;
        filesKey = saved.filesKey;
        titlesKey = saved.titlesKey;
        descriptionsKey = saved.descriptionsKey;
        version = saved.version;
        sortMode = saved.sortMode;
        shuffleMode = saved.shuffleMode;
        repeatMode = saved.repeatMode;
        items = saved.items;
        shuffleOrder = saved.shuffleOrder;
        currentIndex = saved.currentIndex;
    }

    /**
     * Compares the calling thread's looper with the main one, so a worker thread without a looper
     * also throws.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /**
     * Read from a boolean resource, so it can differ by device configuration but not by playlist.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.audio_playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * False for -1 or any out-of-range index, even when currentIndex holds that same value.
     */
    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Only the ids are compared, so two playlists that both have a null id count as the same.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && Objects.equals(playlistId, other.playlistId);
    }

    /**
     * Builds a fresh random order of every index, such as [2, 0, 1] for three items. currentIndex
     * is left alone, so play continues from wherever it falls in the new order.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Returns false only when the playlist is empty, or when an automatic advance passes the last
     * track with repeat off; the current index is then kept.
     */
    public boolean moveToNext(AdvanceType advanceType) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Repeat-one holds only for automatic advances; a manual next still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int position = getPlayPosition();
        // With no valid current track, play starts at the first position in play order.
        if (position < 0) {
            position = 0;
        } else if (position + 1 < count) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || advanceType == AdvanceType.MANUAL) {
            position = 0;
        } else {
            return false;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * From the first track (or from none) this goes to the last. False only for an empty playlist.
     */
    public boolean moveToPrevious() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Example: current index 0 gives -1, which wraps to count - 1; with no current track the
        // position is -1 - 1 = -2, which also wraps.
        int position = getPlayPosition() - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = getIndexAt(position);
        return true;
    }

    /**
     * A shuffle order that does not cover every item (the mode was set without shuffle()) is
     * ignored, so the tracks play in list order.
     */
    private boolean followsShuffleOrder() {
        // Only the size is checked; an order of the right length is assumed to hold each index
        // once.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size();
    }

    /** The current track's place in play order, -1 for none. */
    private int getPlayPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // In shuffle order the position is where currentIndex sits in shuffleOrder: index 2 in [2,
        // 0, 1] is position 0.
        return followsShuffleOrder() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int getIndexAt(int position) {
        // The inverse of getPlayPosition: position 1 in [2, 0, 1] gives index 0.
        return followsShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /**
     * The one place where the four track arrays become items, for PlaylistExpander.setTracks and
     * Expander.expand. A non-null expander that gets cancelled stops the loop.
     */
    private static void addTracks(ArrayList<AudioItem> items, String[] files, String[] titles,
                                  String[] descriptions, String[] types, Expander expander) {
        // titles, descriptions and types are read at the same index as files, so they must be at
        // least as long as files. A cancel keeps the items already added.
        for (int i = 0; i < files.length; i++) {
            if (expander != null && expander.isCancelled()) {
                break;
            }
            AudioItem item = new AudioItem();
            item.uri = files[i];
            item.title = titles[i];
            item.description = descriptions[i];
            item.type = AudioItem.Type.parse(types[i]);
            items.add(item);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // put drops a key whose value is null, and fromJson reads a missing key back as null.
        json.put("playlistId", playlistId);
        json.put("name", name);
        json.put("sourceId", sourceId);
        json.put("folder", folder);
        json.put("filesKey", filesKey);
        json.put("titlesKey", titlesKey);
        json.put("descriptionsKey", descriptionsKey);
        json.put("version", version);
        json.put("sortMode", sortMode);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        // The order is written as it stands, even when it no longer matches items;
        // followsShuffleOrder then ignores it after loading.
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("uri", item.uri);
            track.put("description", item.description);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * Throws JSONException, or IllegalArgumentException for a mode or type that is no constant,
     * when the text is not a saved playlist.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.playlistId = getText(json, "playlistId");
        playlist.name = getText(json, "name");
        playlist.sourceId = getText(json, "sourceId");
        playlist.folder = getText(json, "folder");
        playlist.filesKey = getText(json, "filesKey");
        playlist.titlesKey = getText(json, "titlesKey");
        playlist.descriptionsKey = getText(json, "descriptionsKey");
        // Numbers, modes and both arrays use the throwing getters, so text missing any of them
        // fails as a whole.
        playlist.version = json.getInt("version");
        playlist.sortMode = json.getInt("sortMode");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++) {
            playlist.shuffleOrder.add(order.getInt(i));
        }
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.title = getText(track, "title");
            item.album = getText(track, "album");
            item.artist = getText(track, "artist");
            item.year = getText(track, "year");
            item.uri = getText(track, "uri");
            item.description = getText(track, "description");
            item.type = AudioItem.Type.parse(track.getString("type"));
            playlist.items.add(item);
        }
        return playlist;
    }

    private static String getText(JSONObject json, String key) throws JSONException {
        // Only a missing key gives null; a present key goes through getString, which turns numbers
        // and booleans into text.
        return json.has(key) ? json.getString(key) : null;
    }

    /**
     * Builds the screen's playlist: a template without tracks for the playlist manager to expand,
     * or with FROM_RESOURCES the tracks given to setTracks.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { TEMPLATE, FROM_RESOURCES }

        /**
         * Must be set before build, which dereferences it.
         */
        public String playlistPath;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public ExpanderState state = ExpanderState.TEMPLATE;

        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        /** The tracks come from the arrays handed to setTracks, so the context is not kept. */
        public PlaylistExpander(Context context) {
        }

        /**
         * Replaces any earlier tracks; build adds them only when state is FROM_RESOURCES.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            addTracks(tracks, files, titles, descriptions, types, null);
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistPath;
            playlist.folder = playlistPath;
            // The part after the last '/' becomes the name: "audio/songs" gives "songs", and a
            // path without '/' gives the whole path.
            playlist.name = playlistPath.substring(playlistPath.lastIndexOf('/') + 1);
            playlist.sourceId = activityClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (state == ExpanderState.FROM_RESOURCES) {
                // The expander's own AudioItem objects are added, so every build shares them.
                playlist.items.addAll(tracks);
            }
            // A template is shuffled while it has no items, which gives an empty order.
            // followsShuffleOrder accepts that order only while items stays empty.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Fills a playlist from the track arrays on the playlist manager's worker thread. cancel()
     * comes from the main thread, so state changes are synchronized and CANCELLED is final.
     */
    public static class Expander {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Fixed at creation; build also uses the id as the folder.
         */
        private final String playlistId;
        private final String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public String sourceId;
        public String filesKey;
        public String titlesKey;
        public String descriptionsKey;
        public volatile ExpanderState state = ExpanderState.PENDING;

        public Expander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Synchronized with setState, so a later RUNNING or DONE never overwrites a cancel.
         */
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /**
         * An unsynchronized read that relies on state being volatile; addTracks polls it between
         * tracks.
         */
        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private synchronized void setState(ExpanderState newState) {
            if (state != ExpanderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Runs on the calling thread and returns this, so build can follow directly. After a
         * cancel, items holds only the tracks added before it, and state stays CANCELLED.
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(ExpanderState.RUNNING);
            addTracks(items, files, titles, descriptions, types, this);
            setState(ExpanderState.DONE);
            return this;
        }

        /**
         * Modes stay SEQUENTIAL and OFF, and no track is current.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.folder = playlistId;
            playlist.name = name;
            playlist.sourceId = sourceId;
            playlist.filesKey = filesKey;
            playlist.titlesKey = titlesKey;
            playlist.descriptionsKey = descriptionsKey;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file as JSON text for the playlist manager. The manager may set
     * state to CANCELLED from the main thread while load runs on its worker thread.
     */
    public static class Loader {

        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist was written (ms). */
        public long timestamp;

        /** The playlist to write, or the one load read. */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException. Text that is no saved playlist sets FAILED
         * and throws IOException, which the manager records as ERROR_LOADING.
         */
        public void load(Context context, String filename) throws IOException {
            // openFileInput opens a file in the app's private files directory, so filename must be
            // a plain name, not a path.
            state = LoaderState.LOADING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
            try {
                char[] buffer = new char[4096];
                int count;
                // The cancel check comes before each read, so a cancel stops the loop within one
                // buffer; the reader is closed either way.
                while (state != LoaderState.CANCELLED && (count = reader.read(buffer)) != -1) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            // A cancelled load returns quietly, with state left CANCELLED and playlist unchanged.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                playlist = fromJson(json);
                // playlist is set before timestamp is read, so a file without a timestamp ends
                // FAILED while playlist already holds the parsed value.
                timestamp = json.getLong("timestamp");
                state = LoaderState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the JSON text as UTF-8 bytes with no length prefix or newline, and neither
         * flushes nor closes the stream. timestamp is updated only after the write returns.
         */
        public void write(DataOutputStream out) throws IOException {
            long now = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = playlist.toJson();
                // The write time goes inside the JSON so that load can read it back.
                json.put("timestamp", now);
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            out.write(text.getBytes(StandardCharsets.UTF_8));
            timestamp = now;
        }

        /**
         * False when the run was cut short (CANCELLED); the manager then makes no playlist of it.
         */
        public boolean isComplete() {
            // Any state other than CANCELLED counts as complete, FAILED included.
            return state != LoaderState.CANCELLED;
        }
    }
}
