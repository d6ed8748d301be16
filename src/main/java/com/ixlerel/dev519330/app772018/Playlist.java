package com.ixlerel.dev519330.app772018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The player's list of tracks with its current track, repeat and shuffle modes. PlaylistBuilder
 * makes it from the track resource arrays; PlaylistLoader saves it as JSON in the app's files and
 * reads it back.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadType { AUTOMATIC }

    /** MANUAL is a Next or Previous of the user; it moves on under ONE_TRACK as well. */
    public enum AdvanceMode { MANUAL }

    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String artwork;
    public String author;
    /** The asset folder the uris of ASSET tracks are relative to. */
    public String folder;
    /** The path of the file the playlist was loaded from; null for a built one. */
    public String sourceName;
    public LoadType loadType;
    public PlaylistBuilder.Status loadState;
    /** When the items were built from the arrays (ms since the epoch); saved as the file's timestamp. */
    public long lastUpdated;
    public List<AudioItem> items;
    /** Track indexes in play order while shuffling. */
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist the loader has read; sourceName is the path of its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        final Playlist read = loader.playlist;
        id = read.id;
        name = read.name;
        title = read.title;
        description = read.description;
        artwork = read.artwork;
        author = read.author;
        folder = read.folder;
        loadType = read.loadType;
        loadState = read.loadState;
        lastUpdated = read.lastUpdated;
        items = read.items;
        repeatMode = read.repeatMode;
        shuffleMode = read.shuffleMode;
        sourceName = context.getFileStreamPath(loader.filename).getPath();
    }

    /**
     * True when the player's track arrays name a track on a server (a URL or a live stream): such
     * a playlist goes through the PlaylistManager, which expands it from the arrays with
     * PlaylistBuilder.addTracks, saves it and keeps it a day, and Refresh expands it again. A
     * playlist of assets only cannot change and the player builds it in place.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audioplayer_1591351971_2760e591aa_track_types)) {
            if (AudioItem.Type.valueOf(type) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Makes the random source shuffle() draws from. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's uri, which keys it in the audio cache. */
    public String getItemKey(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** An index outside the list leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The same playlist, maybe in another instance: same id and folder. */
    public boolean isSame(Playlist other) {
        return other != null && (other == this || EqualityUtils.equal(id, other.id) && EqualityUtils.equal(folder, other.folder));
    }

    /**
     * Draws a new shuffleOrder. The current track comes first, so every other track plays once
     * before the order ends.
     */
    public void shuffle() {
        ensureInitialized();
        final List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order, or the first when none is current. After the last
     * one it wraps round under ALL_TRACKS and otherwise stays.
     */
    public void next(AdvanceMode mode) {
        final List<Integer> order = getOrder();
        if (order.isEmpty()) {
            return;
        }
        final int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        }
    }

    /**
     * Moves to the previous track in play order, or the first when none is current. Before the
     * first one it wraps round to the last under ALL_TRACKS and otherwise stays.
     */
    public void previous() {
        final List<Integer> order = getOrder();
        if (order.isEmpty()) {
            return;
        }
        final int position = order.indexOf(currentIndex);
        if (position < 0) {
            currentIndex = order.get(0);
        } else if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    // The shuffle order while shuffling (drawn when missing or not fitting), else the list order
    private List<Integer> getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        final List<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Builds a playlist, its items from the four track arrays. status is its one progress state:
     * PENDING until addTracks runs, BUILDING while it adds, then COMPLETE, or CANCELLED by cancel().
     */
    public static class PlaylistBuilder {

        public enum Status { PENDING, BUILDING, COMPLETE, CANCELLED }

        public volatile Status status = Status.PENDING;
        public String id;
        public String name;
        public String title;
        public String description;
        public String artwork;
        public String author;
        /** The asset folder, the playlist's folder. */
        public String path;
        public List<AudioItem> items;
        public long timestamp;
        public LoadType loadType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * One item a track, while the four arrays have equal lengths; else no items. A type must
         * name an AudioItem.Type. A cancel stops it before the timestamp and COMPLETE are set.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            status = Status.BUILDING;
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            status = Status.COMPLETE;
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.folder = path;
            playlist.loadType = loadType;
            playlist.loadState = status;
            playlist.lastUpdated = timestamp;
            playlist.items = items;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files (its timestamp, fields, modes and items) and
     * reads it back. Writing CANCELLED to state cancels a running load.
     */
    public static class PlaylistLoader {

        public enum TaskState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile TaskState state = TaskState.PENDING;
        /** The playlist's lastUpdated, as saved in the file. */
        public long timestamp;
        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is no playlist. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = TaskState.RUNNING;
            this.filename = filename;
            boolean done = false;
            try {
                final StringBuilder text = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                final JSONObject json = new JSONObject(text.toString());
                final Playlist read = new Playlist();
                timestamp = json.getLong("timestamp");
                read.lastUpdated = timestamp;
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.author = json.optString("author", null);
                read.folder = json.optString("folder", null);
                read.loadType = json.has("loadType") ? LoadType.valueOf(json.getString("loadType")) : null;
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                read.loadState = PlaylistBuilder.Status.COMPLETE;
                final JSONArray array = json.getJSONArray("items");
                read.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    final JSONObject item = array.getJSONObject(i);
                    read.items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), item.optString("artist", null), item.optString("album", null),
                            item.optString("year", null), AudioItem.Type.valueOf(item.getString("type"))));
                }
                playlist = read;
                done = true;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist: " + filename, e);
            } finally {
                if (!isCancelled()) {
                    state = done ? TaskState.FINISHED : TaskState.FAILED;
                }
            }
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(Context context, String filename) throws IOException {
            state = TaskState.RUNNING;
            boolean done = false;
            try {
                timestamp = playlist.lastUpdated;
                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("folder", playlist.folder);
                json.put("loadType", playlist.loadType != null ? playlist.loadType.name() : null);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                final JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    final AudioItem item = playlist.getItem(i);
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", array);
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException("Cannot save " + filename, e);
            } finally {
                state = done ? TaskState.FINISHED : TaskState.FAILED;
            }
        }
    }
}
