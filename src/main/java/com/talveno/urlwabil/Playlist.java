/*
 * Holds an ordered list of audio items with its metadata, current index, shuffle order and repeat
 * mode, and steps through it with next and previous. Playlists come from three places:
 * PlaylistBuilder turns parallel track arrays into one, PlaylistExpander does the same while
 * swapping podcast entries for their feed's episodes, and PlaylistFile writes one as JSON and
 * loads the JSON that the file constructor reads back. In SHUFFLE mode next and previous walk
 * shuffleOrder, which is rebuilt whenever its size no longer matches the items.
 */
package com.talveno.urlwabil;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An ordered list of audio items with its play position, shuffle and repeat modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL, AUTOMATIC }

    public enum PlaylistUpdateMode { AUTOMATIC }

    public String id;
    public String name;
    public String path;
    public String folder;
    public String label;
    public String title;
    public String description;
    public String author;
    public String category;
    public String sourceClass;
    public PlaylistUpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Permutation of item indices giving the play order in SHUFFLE mode; null until shuffle() runs
     * or a saved order is loaded.
     */
    public List<Integer> shuffleOrder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * PlaylistAdapter shows this state on the current row only.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current item; it is assigned only in setCurrentIndex, which rejects out-of-range
     * values, and in moveTo.
     */
    private int currentIndex = -1;

    /**
     * Used only by PlaylistBuilder.build, which sets the fields itself.
     */
    private Playlist() {
    }

    /** Builds the playlist from the data a PlaylistFile has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        // Reads the JSON that PlaylistFile.write produces; keys that write left out because their
        // value was null come back as null here.
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        path = json.optString("path", null);
        folder = json.optString("folder", null);
        label = json.optString("label", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        sourceClass = json.optString("sourceClass", null);
        // parse maps a missing key to the given fallback, so a file without shuffleMode still
        // loads as SEQUENTIAL; a name that matches no constant throws IllegalArgumentException.
        updateMode = parse(PlaylistUpdateMode.class, json.optString("updateMode", null), null);
        shuffleMode = parse(ShuffleMode.class, json.optString("shuffleMode", null), ShuffleMode.SEQUENTIAL);
        repeatMode = parse(RepeatMode.class, json.optString("repeatMode", null), RepeatMode.OFF);
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                // optInt yields 0 for an entry that is not a number.
                shuffleOrder.add(order.optInt(i));
            }
        }
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.fromName(o.optString("type", null)));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        // Runs after the items are added because the index is accepted only when it is below the
        // item count; e.g. a stored 5 with 3 items leaves currentIndex at -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    public int size() {
        return items.size();
    }

    /**
     * Returns null rather than throwing for an index outside the items, e.g. -1 when nothing is
     * current.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range values are ignored and the old index is kept, so setCurrentIndex(-1) cannot
     * clear the current item.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The uri serves as the item's key; null for an invalid index.
     */
    public String getItemKey(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two playlists that both have a null id count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /** Moves to the previous track, wrapping from the start to the end. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // In SEQUENTIAL with 4 items, index 2 moves to 1, while index 0 or no current item (-1)
        // wraps to 3; in SHUFFLE the step is taken in shuffleOrder and mapped back to an item
        // index by moveTo.
        int position = orderPosition();
        moveTo(position <= 0 ? items.size() - 1 : position - 1);
        return true;
    }

    /** Moves to the next track; past the end it wraps for a MANUAL step or with ALL_TRACKS. */
    public boolean next(PlaylistSource source) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current item orderPosition gives -1, so the first step lands on position 0.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            // Only an AUTOMATIC advance without ALL_TRACKS stops at the end: with 4 items and
            // index 3 it returns false and keeps index 3, while a MANUAL step or ALL_TRACKS goes
            // to position 0.
            if (source != PlaylistSource.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        moveTo(position);
        return true;
    }

    /**
     * Replaces any earlier order with a new random permutation of 0 to size-1; for 3 items it
     * could give [2, 0, 1].
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /** True when the context's "<SimpleClassName>_track_types" array holds a podcast entry. */
    public static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
                context.getPackageName());
        if (id == 0) {
            return false;
        }
        for (String type : resources.getStringArray(id)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Position of the current track in play order (shuffleOrder in SHUFFLE), -1 when none. */
    private int orderPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    private void moveTo(int position) {
        // position is an index into play order; in SHUFFLE it is mapped through shuffleOrder to an
        // item index, e.g. position 3 of [2, 0, 3, 1] gives item 1.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * A null name gives the fallback; otherwise the name must match a constant exactly, case
     * included, or valueOf throws IllegalArgumentException.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        return name == null ? fallback : Enum.valueOf(type, name);
    }

    /**
     * Null stays null, so JSONObject.put drops the key and the loading constructor's optString
     * falls back to null.
     */
    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    /** Builds a playlist from parallel track arrays; its id and folder are the path. */
    public static class PlaylistBuilder {

        public enum SourceType { RESOURCES }

        public String path;
        public SourceType sourceType;
        public PlaylistUpdateMode updateMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String sourceClass;
        String name;
        String title;
        String description;
        String author;
        String category;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is not used, so PlaylistExpander can pass null.
         */
        public PlaylistBuilder(Context context) {
        }

        /**
         * Replaces any earlier tracks; titles, descriptions and types must be at least as long as
         * files or indexing them throws ArrayIndexOutOfBoundsException, and entries past
         * files.length are ignored.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
        }

        /**
         * The result has no current item (-1) and no shuffle order; null shuffle or repeat modes
         * fall back to SEQUENTIAL and OFF.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.path = path;
            playlist.folder = path;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.sourceClass = sourceClass;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            // Copies the list, so later setTracks calls do not change playlists already built.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /** Reads and writes a playlist as JSON text in an app-private file. */
    public static class PlaylistFile {

        public enum PlaylistFileState { LOADING, SAVING, DONE, ERROR, CANCELLED }

        /**
         * volatile, so a CANCELLED value written by another thread is seen by load when it
         * finishes reading.
         */
        public volatile PlaylistFileState state;
        /** When the file was written (System.currentTimeMillis()). */
        public long timestamp;
        private Playlist playlist;
        /**
         * Filled by load and read by the Playlist(PlaylistFile, Context) constructor, which
         * therefore needs a PlaylistFile that has loaded.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * write needs a playlist, which only this constructor sets.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is absent, IOException when it is not JSON. */
        public void load(Context context, String fileName) throws IOException {
            state = PlaylistFileState.LOADING;
            // Reads the whole file into memory in 8 KB chunks before parsing; read returns -1 at
            // end of file, which ends the loop.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Content that is not JSON is reported as an IOException with the JSONException as
                // its cause, so callers handle one exception type.
                throw new IOException(e);
            }
            // A file without a timestamp gives 0.
            timestamp = json.optLong("timestamp");
            // An exception above leaves state at LOADING; a cancel that arrived during the read is
            // kept rather than overwritten with DONE.
            if (!isCancelled()) {
                state = PlaylistFileState.DONE;
            }
        }

        /**
         * Writes the playlist as one UTF-8 JSON object, leaving out every key whose value is null;
         * it neither flushes nor closes out.
         */
        public void write(DataOutputStream out) throws IOException {
            // Set first so the field and the stored timestamp hold the same value.
            timestamp = System.currentTimeMillis();
            try {
                JSONObject o = new JSONObject();
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("path", playlist.path);
                o.put("folder", playlist.folder);
                o.put("label", playlist.label);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("category", playlist.category);
                o.put("sourceClass", playlist.sourceClass);
                o.put("updateMode", name(playlist.updateMode));
                o.put("shuffleMode", name(playlist.shuffleMode));
                o.put("repeatMode", name(playlist.repeatMode));
                if (playlist.shuffleOrder != null) {
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("type", name(item.type));
                    array.put(i);
                }
                o.put("items", array);
                // Reachable because PlaylistFile is nested in Playlist; -1 is stored when nothing
                // is current and loads back as -1.
                o.put("currentIndex", playlist.currentIndex);
                o.put("timestamp", timestamp);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist from track arrays, replacing each podcast entry with its feed's episodes. */
    public static class PlaylistExpander {

        public enum PlaylistExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public String title;
        public String description;
        public String author;
        public String category;
        /**
         * expand moves it from PENDING to RUNNING to DONE; cancel can set CANCELLED from another
         * thread at any time, and volatile lets expand see that between tracks.
         */
        public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before expand starts stays in force, and the loop below then adds no
            // tracks.
            if (!isCancelled()) {
                state = PlaylistExpanderState.RUNNING;
            }
            // PlaylistBuilder ignores the context, and its private items list is reachable here
            // because both classes are nested in Playlist.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.path = id;
            builder.name = name;
            builder.title = title;
            builder.description = description;
            builder.author = author;
            builder.category = category;
            // Cancellation is checked before each track, so a cancel takes effect once the current
            // feed finishes and the builder keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    // One podcast entry becomes all episodes of its feed in feed order, or nothing
                    // when the feed fails; the entry's own title and description are not used.
                    builder.items.addAll(readFeed(files[i]));
                } else {
                    builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            if (!isCancelled()) {
                state = PlaylistExpanderState.DONE;
            }
            // Returned even when cancelled, holding only the tracks added before the cancel.
            return builder;
        }

        /** The feed's items that have an enclosure; none when it cannot be read or parsed. */
        private static List<AudioItem> readFeed(String uri) {
            List<AudioItem> result = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                            .getElementsByTagName("item");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Element item = (Element) nodes.item(i);
                        NodeList enclosures = item.getElementsByTagName("enclosure");
                        if (enclosures.getLength() > 0) {
                            String url = ((Element) enclosures.item(0)).getAttribute("url");
                            result.add(new AudioItem(url, text(item, "title"), text(item, "description"),
                                    AudioItem.Type.URL));
                        }
                    }
                } finally {
                    // Runs whether or not reading or parsing failed, releasing the connection.
                    connection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
            return result;
        }

        /**
         * Takes the first descendant with that tag, e.g. an item's title, and returns its text
         * trimmed; null when there is none.
         */
        private static String text(Element element, String tag) {
            NodeList nodes = element.getElementsByTagName(tag);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
        }
    }
}
