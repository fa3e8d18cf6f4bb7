/*
 * Holds one section's AudioItem list and a current-index cursor, which moves in sequential or
 * shuffled order under three repeat modes. PlaylistExpander builds a Playlist from four parallel
 * resource arrays, either at once or by fetching RSS feeds on a worker thread; another thread can
 * cancel it through a volatile run state. PlaylistLoader writes a Playlist, including its current
 * index and expansion time, as JSON in the app's files folder through a temporary file, and reads
 * it back. The shuffle order is built lazily and drawn again whenever its length no longer matches
 * the item count.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Ordered tracks of one section, with the current index and the play order and repeat mode. */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current one ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** "Section/name". */
    public String id;
    public String title, description, author, image, link;
    /** Asset sub-folder the asset uris are relative to. */
    public String folder = "";
    /** Activity that shows this playlist; nullable. */
    public String ownerClassName;
    /** The id before its first '/'; "/" when there is none. */
    public String sectionTag;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Mirrors the player while AudioService plays this playlist; not saved. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** When the feeds were last fetched (ms); 0 for a playlist built from resources. */
    public long expandedTime;

    /**
     * Items keep the order they were given in, and the playlist never hands this list out;
     * PlaylistExpander.build passes a copy.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex and the movement methods store only -1 or an
     * index in range.
     */
    private int currentIndex = -1;
    /**
     * A permutation of 0..size-1 that maps a play-order position to an item index; it is null
     * until shuffled order is first needed and is not saved to JSON.
     */
    private int[] shuffleOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // The tag is the text before the first slash: "a/b" gives "a", "abc" gives "abc", while
        // "/x", an empty id or a null id all give "/".
        int slash = id == null ? -1 : id.indexOf('/');
        String tag = slash < 0 ? id : id.substring(0, slash);
        sectionTag = tag == null || tag.isEmpty() ? "/" : tag;
    }

    /** True when a section's arrays hold a podcast feed. Main thread, no network. */
    public static boolean hasExpandableTracks(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The loop stops at the shorter array, and a feed entry whose file is blank does not
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]).isExpandable() && !files[i].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Called before {@link #matches}; nothing to prepare. */
    public static void beginComparison() {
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
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps isCurrentIndex(-1) false when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Steps back in play order; before the first track only ALL_TRACKS wraps to the last. */
    public void previous() {
        // Example, sequential, 3 items, current 0: position 0 leaves the index on 0 under OFF or
        // ONE_TRACK, and moves it to indexAt(2) = 2 under ALL_TRACKS. With no current track it
        // goes to the first track of the play order.
        int position = positionOf(currentIndex);
        if (position < 0) {
            currentIndex = indexAt(0);
        } else if (position > 0) {
            currentIndex = indexAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(items.size() - 1);
        }
    }

    /**
     * Steps on in play order. An ended track (AUTOMATIC) stays current with ONE_TRACK; past the
     * last track only ALL_TRACKS wraps, otherwise the index stays on the last one.
     */
    public void moveToNext(AdvanceMode mode) {
        // MANUAL skips this check, so a user's "next" moves on even under ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Example, 3 items, current 2, OFF: position 2, 2 + 1 < 3 fails and the mode is not
        // ALL_TRACKS, so the index stays 2. The caller must detect the end itself.
        int position = positionOf(currentIndex);
        if (position < 0) {
            currentIndex = indexAt(0);
        } else if (position + 1 < items.size()) {
            currentIndex = indexAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = indexAt(0);
        }
    }

    /** Draws a new random order for PlayOrder.SHUFFLE. */
    public void shuffle() {
        // A new draw changes positions but not currentIndex, so the same track stays current, now
        // at a different place in the order.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    private int[] order() {
        // Drawn lazily on first use, and drawn again when the length differs from the item count.
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /** Item index at a position of the play order; -1 for an empty list. */
    private int indexAt(int position) {
        if (items.isEmpty()) {
            return -1;
        }
        // In SHUFFLE the position must lie in 0..size-1; the callers only pass 0, size-1 or a
        // neighbour of a valid position.
        return playOrder == PlayOrder.SHUFFLE ? order()[position] : position;
    }

    /** Position of an item index in the play order; -1 when the index is not valid. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // In SHUFFLE the search always finds a valid index, because the order is a permutation; in
        // SEQUENTIAL the position equals the index.
        if (playOrder == PlayOrder.SHUFFLE) {
            int[] order = order();
            for (int i = 0; i < order.length; i++) {
                if (order[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /** Index of this very item object; -1. */
    public int indexOf(AudioItem item) {
        // Compared by reference, so an equal item with the same uri from another list is not
        // found; indexOfUri matches by uri.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // Returns the first match when uris repeat.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Same uris in the same order. */
    public boolean hasSameItems(Playlist other) {
        // Only uris are compared; titles, types and other metadata may differ.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(Object other) {
        // Both the id and the item uris must agree.
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && hasSameItems((Playlist) other);
    }

    /**
     * Builds a playlist from a section's four parallel arrays: addTracks on the main thread
     * without the network, or expand on a worker thread, which replaces each podcast entry by the
     * episodes of its RSS feed.
     */
    public static class PlaylistExpander {
        /**
         * Namespace URI that marks iTunes podcast elements; elements are matched by this URI, not
         * by their prefix.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * The run state moves PENDING to RUNNING to DONE. cancel can set CANCELLED from any state,
         * and expand and build never overwrite it.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

        public String id, title, description, author, image, link, ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand and
         * parseFeed.
         */
        private volatile int runState = PENDING;
        /**
         * expanded is set once expand finishes its loop, cancelled or not. feeds counts feed
         * entries tried, and episodes counts the episodes they gave.
         */
        private boolean expanded;
        private int feeds, episodes;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** One item per array index; podcast feeds are left out. Main thread, no network. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Leaves runState untouched, so the run state does not limit calls to this method.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem item = track(files, titles, descriptions, types, i);
                if (!item.type.isExpandable()) {
                    items.add(item);
                }
            }
            return this;
        }

        /** Worker thread, blocking: fetches every podcast feed; a feed that fails is skipped. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call runs. After a run, a cancel or a build, the call returns at
            // once.
            if (runState != PENDING) {
                return this;
            }
            runState = RUNNING;
            // Cancellation is checked before each entry. Episodes are appended where their feed
            // sits in the arrays, so the overall order follows the arrays.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = track(files, titles, descriptions, types, i);
                if (!item.type.isExpandable()) {
                    items.add(item);
                    continue;
                }
                feeds++;
                // A failing feed still counts in feeds but adds no episodes, which build uses to
                // reject a result where every feed failed.
                try {
                    episodes += readFeed(item.uri);
                } catch (IOException | XmlPullParserException | RuntimeException e) {
                    Log.w(TAG, "feed skipped: " + item.uri, e);
                }
            }
            expanded = true;
            // A cancel during the run must stay visible to build, so DONE is set only when not
            // cancelled.
            if (!isCancelled()) {
                runState = DONE;
            }
            return this;
        }

        /** The playlist, or null when cancelled or when no feed gave an episode. */
        public Playlist build() {
            // Example: two feeds that both fail give feeds 2 and episodes 0, so build returns
            // null. Arrays with only local tracks give feeds 0, so a playlist is returned even
            // when it is empty.
            if (isCancelled() || (expanded && feeds > 0 && episodes == 0)) {
                return null;
            }
            // Marks the expander DONE, so a later expand returns without fetching.
            runState = DONE;
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.link = link;
            playlist.ownerClassName = ownerClassName;
            playlist.expandMode = expandMode;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            // A playlist built only through addTracks gets 0, which PlaylistLoader.open reads as
            // never expanded.
            playlist.expandedTime = expanded ? System.currentTimeMillis() : 0;
            return playlist;
        }

        /** Any thread. */
        public void cancel() {
            // Overwrites any state, DONE included, so build returns null from then on.
            runState = CANCELLED;
        }

        public boolean isCancelled() {
            return runState == CANCELLED;
        }

        public boolean isPending() {
            return runState == PENDING;
        }

        public boolean isRunning() {
            return runState == RUNNING;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            // The file is trimmed. Titles, descriptions or types arrays shorter than files give
            // null for the missing entries.
            AudioItem item = new AudioItem(files[i].trim(), AudioItem.Type.fromString(i < types.length ? types[i] : null));
            item.title = i < titles.length ? titles[i] : null;
            item.description = i < descriptions.length ? descriptions[i] : null;
            return item;
        }

        /** Adds the feed's episodes; returns how many. */
        private int readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each wait at most 15 s; the resulting exception reaches expand,
            // which skips the feed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // A non-200 answer becomes an IOException, so expand logs it and skips the feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // Namespace processing lets getNamespace tell iTunes elements from plain RSS
                    // ones.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(in, null);
                    return parseFeed(parser);
                }
            } finally {
                // The connection is released whether parsing succeeds or throws.
                connection.disconnect();
            }
        }

        private int parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            List<AudioItem> found = new ArrayList<>();
            String channelTitle = null, channelDescription = null, channelLink = null;
            String channelAuthor = null, channelImage = null;
            AudioItem item = null;
            boolean inImage = false;
            // Events are read until the end of the document. nextText moves the parser to an
            // element's END_TAG, so the loop never sees the end of a text element it has already
            // read.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked for every event; a cancel discards everything found in this feed, since
                // nothing is added to items before the loop ends.
                if (isCancelled()) {
                    return 0;
                }
                String name = parser.getName();
                boolean itunes = ITUNES.equals(parser.getNamespace());
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name) && item != null) {
                        // An item whose enclosure had no url keeps the empty uri and is dropped.
                        if (!item.uri.isEmpty()) {
                            found.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name) && !itunes) {
                        inImage = false;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("item".equals(name)) {
                    item = new AudioItem("", AudioItem.Type.REMOTE);
                } else if ("enclosure".equals(name) && item != null) {
                    String enclosure = parser.getAttributeValue(null, "url");
                    item.uri = enclosure == null ? "" : enclosure.trim();
                    item.type = AudioItem.Type.REMOTE;
                } else if ("image".equals(name) && itunes) {
                    // The iTunes image is taken only when none is set yet, while a plain
                    // <image><url> always overwrites, so the plain one wins in either order.
                    if (channelImage == null) {
                        channelImage = parser.getAttributeValue(null, "href");
                    }
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if ("url".equals(name) && inImage && item == null) {
                    channelImage = parser.nextText().trim();
                } else if (itunes && "duration".equals(name) && item != null) {
                    item.duration = parseDuration(parser.nextText());
                } else if (itunes && "author".equals(name)) {
                    String text = parser.nextText().trim();
                    if (item != null) {
                        item.artist = text;
                    } else {
                        channelAuthor = text;
                    }
                } else if (!itunes && parser.getNamespace().isEmpty() && !inImage) {
                    if ("title".equals(name)) {
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.title = text;
                        } else {
                            channelTitle = text;
                        }
                    } else if ("description".equals(name)) {
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.description = text;
                        } else {
                            channelDescription = text;
                        }
                    } else if ("pubDate".equals(name) && item != null) {
                        item.date = parser.nextText().trim();
                    } else if ("link".equals(name) && item == null) {
                        channelLink = parser.nextText().trim();
                    }
                }
            }
            // Episodes get the channel title as both channel and album. An episode without its own
            // iTunes author gets the channel author. The year is filled only when DateParser
            // understands pubDate.
            for (AudioItem episode : found) {
                episode.channel = channelTitle;
                episode.album = channelTitle;
                if (episode.artist == null) {
                    episode.artist = channelAuthor;
                }
                Date date = DateParser.parse(episode.date);
                if (date != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    episode.year = String.valueOf(calendar.get(Calendar.YEAR));
                }
            }
            // Channel metadata fills only fields still empty, so values set before expand, or by
            // an earlier feed, are kept.
            if (isEmpty(title)) title = channelTitle;
            if (isEmpty(description)) description = channelDescription;
            if (isEmpty(author)) author = channelAuthor;
            if (isEmpty(image)) image = channelImage;
            if (isEmpty(link)) link = channelLink;
            items.addAll(found);
            return found.size();
        }

        private static boolean isEmpty(String s) {
            return s == null || s.isEmpty();
        }

        /** "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part shifts the total by 60: "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723,
                // "95" gives 95. An empty string or "1:x" throws and gives 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files folder. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Managers set CANCELLED from the main thread; open and save poll it. */
        public volatile LoadState state = LoadState.PENDING;
        /** The stored expansion time, or the file's time when the playlist was never expanded. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist toSave) {
            playlist = toSave;
        }

        /** Worker thread. Throws FileNotFoundException when absent; unreadable JSON gives FAILED. */
        public void open(Context context, String file) throws IOException {
            if (isCancelled()) {
                return;
            }
            // A missing file throws FileNotFoundException, an IOException, so it also passes
            // through the catch below and sets FAILED.
            state = LoadState.RUNNING;
            File source = new File(context.getFilesDir(), file);
            byte[] data;
            try (InputStream in = new FileInputStream(source)) {
                // The array is sized from the file length, and the loop stops early if the stream
                // ends first.
                data = new byte[(int) source.length()];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) break;
                    read += n;
                }
            } catch (IOException e) {
                // CANCELLED is never overwritten by FAILED or DONE, here or below.
                if (!isCancelled()) state = LoadState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(new String(data, "UTF-8")));
                lastModified = playlist.expandedTime != 0 ? playlist.expandedTime : source.lastModified();
                if (!isCancelled()) state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "unreadable playlist " + file, e);
                playlist = null;
                if (!isCancelled()) state = LoadState.FAILED;
            }
        }

        /** The playlist open read, or null. */
        public Playlist read(Context context) {
            // Null until open has ended in DONE, and for a loader built for saving.
            return state == LoadState.DONE ? playlist : null;
        }

        /** Worker thread. Writes a temporary file, then renames it over the target. */
        public void save(Context context, String file) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist");
            }
            state = LoadState.RUNNING;
            File target = new File(context.getFilesDir(), file);
            File temp = new File(context.getFilesDir(), file + ".tmp");
            try {
                // The JSON is built before the temporary file is opened, so a JSONException leaves
                // no file behind.
                byte[] data = toJson(playlist).toString().getBytes("UTF-8");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(data);
                    // Flushed to disk before the rename, so the target is only ever replaced by a
                    // complete file.
                    out.getFD().sync();
                }
                // Cancellation is checked between the write and the rename; a cancel here leaves
                // the target unchanged.
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled");
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot rename " + temp);
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any path that did not reach DONE deletes the temporary file.
                if (state != LoadState.DONE) {
                    temp.delete();
                    if (!isCancelled()) state = LoadState.FAILED;
                }
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is put as null, so null fields are simply absent in
            // the file, and text() reads them back as null.
            json.put("id", p.id).put("title", p.title).put("description", p.description)
                    .put("author", p.author).put("image", p.image).put("link", p.link)
                    .put("folder", p.folder).put("ownerClassName", p.ownerClassName)
                    .put("expandMode", p.expandMode.name()).put("playOrder", p.playOrder.name())
                    .put("repeatMode", p.repeatMode.name()).put("expandedTime", p.expandedTime)
                    .put("currentIndex", p.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : p.items) {
                array.put(new JSONObject().put("uri", item.uri).put("type", item.type.name())
                        .put("title", item.title).put("description", item.description)
                        .put("album", item.album).put("artist", item.artist).put("year", item.year)
                        .put("date", item.date).put("channel", item.channel)
                        .put("comments", item.comments).put("duration", item.duration));
            }
            return json.put("items", array);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // items, each uri and type, expandMode, playOrder and repeatMode are required: a
            // missing one throws JSONException. Duration, expandedTime, folder and currentIndex
            // fall back to 0, 0, "" and -1.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
                item.title = text(o, "title");
                item.description = text(o, "description");
                item.album = text(o, "album");
                item.artist = text(o, "artist");
                item.year = text(o, "year");
                item.date = text(o, "date");
                item.channel = text(o, "channel");
                item.comments = text(o, "comments");
                item.duration = o.optInt("duration");
                items.add(item);
            }
            Playlist p = new Playlist(text(json, "id"), items);
            p.title = text(json, "title");
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.image = text(json, "image");
            p.link = text(json, "link");
            p.folder = json.optString("folder");
            p.ownerClassName = text(json, "ownerClassName");
            p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            p.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expandedTime = json.optLong("expandedTime");
            // setCurrentIndex turns a stored index outside the loaded items into -1.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }

        private static String text(JSONObject json, String name) {
            // isNull is true for an absent key as well as a JSON null; other values, numbers
            // included, come back as their string form.
            return json.isNull(name) ? null : json.optString(name);
        }
    }
}
