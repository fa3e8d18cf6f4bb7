/*
 * Keeps one record per track uri: the downloaded flag, file name, cache state and playback
 * position. Records stay in the order they were added, and their number is bounded: a record added
 * beyond capacity pushes out the oldest and deletes its downloaded file. Getters never add
 * records; setters create them through edit, and setStatus tells statusListener of real changes.
 * write and read move a map to and from JSON, and mergeFrom joins two maps. Every map shares one
 * static cache directory, set from each screen's onCreate.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache records keyed by track uri, oldest first. Methods are synchronized: the saver, loader and
 * updater read and write maps on their worker threads.
 */
public class AudioCacheMap {

    public interface DeletionListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0, any record an edit adds is trimmed away at once, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static and volatile: one folder serves every map; it is set on the main thread and read on
     * worker threads.
     */
    private static volatile String directory = "";

    public AudioCacheController.CacheStatusListener statusListener;
    public DeletionListener deletionListener;

    private final int capacity;
    /**
     * Insertion order, not access order: reading or updating a record never makes it younger, so
     * trim always removes the record added first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeletionListener l) {
        this.capacity = capacity;
        deletionListener = l;
    }

    /**
     * The app's external "audio_cache" folder, or the one in its files folder without external
     * storage.
     */
    public static void setDirectory(Context c) {
        File dir = c.getExternalFilesDir("audio_cache");
        if (dir == null)
            dir = new File(c.getFilesDir(), "audio_cache");
        directory = dir.getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri yields CacheItem.empty() instead of null and is not added to the map.
        return (item != null)? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * Fires only on a real change, including for a record that edit has just created. The listener
     * runs outside the lock, so its code never runs while the map is held.
     */
    public void setStatus(String uri, CacheItem.CacheState s) {
        boolean changed;
        synchronized (this) {
            CacheItem item = edit(uri);
            changed = item.state != s;
            item.state = s;
        }
        AudioCacheController.CacheStatusListener l = statusListener;
        if (changed && l != null)
            l.onStatusChanged(uri, s);
    }

    public synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    public synchronized void setProgress(String uri, int ms) {
        edit(uri).progress = ms;
    }

    /**
     * These are two separate locked steps, so another thread can see the new position before the
     * new state.
     */
    public void setProgressAndStatus(String uri, int ms, CacheItem.CacheState s) {
        setProgress(uri, ms);
        setStatus(uri, s);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        edit(uri).downloaded = downloaded;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setFileName(String uri, String name) {
        edit(uri).fileName = (name != null)? name : "";
    }

    /**
     * A hash of the uri plus the extension of its last path segment (".mp3" without one).
     */
    public String generateFileName(String uri) {
        String path = uri.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0 && name.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) ? name.substring(dot) : ".mp3";
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8")))
                sb.append(String.format("%02x", b));
            return sb.toString() + extension;
        } catch (NoSuchAlgorithmException | IOException e) {
            return Integer.toHexString(uri.hashCode()) + extension;
        }
    }

    /**
     * Full path of the uri's file in the cache directory; "" when it has no file name.
     */
    public synchronized String getFilePath(String uri) {
        String name = getItem(uri).fileName;
        return (name.length() > 0)? directory + "/" + name : "";
    }

    /**
     * Adds the items this map lacks. For a uri on both sides the downloaded side is kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one, so this method
        // never holds both locks at once.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                // Example: if mine is not downloaded and theirs is, theirs wins; if both are
                // downloaded, mine stays. New uris are appended as the youngest records and can
                // push old ones out through trim.
                if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                    // The fields are copied into this map's own record, so the two maps never
                    // share a CacheItem.
                    CacheItem item = edit(e.getKey());
                    item.downloaded = theirs.downloaded;
                    item.fileName = theirs.fileName;
                    item.state = theirs.state;
                    item.progress = theirs.progress;
                }
            }
        }
    }

    /**
     * A new record goes to the end of the order and trim runs at once; with capacity 3, adding a
     * fourth uri removes the first one added.
     */
    private synchronized CacheItem edit(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    /**
     * Beyond capacity the oldest records go; a downloaded file goes with its record.
     */
    private synchronized void trim() {
        // One iterator walks from the eldest entry and removes entries until the size is within
        // capacity.
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            CacheItem item = eldest.getValue();
            if (item.downloaded && item.fileName.length() > 0) {
                String path = directory + "/" + item.fileName;
                // The listener hears whether the delete worked; the record is gone either way.
                boolean deleted = new File(path).delete();
                if (deletionListener != null)
                    deletionListener.onDeleted(eldest.getKey(), path, deleted);
            }
        }
    }

    /**
     * JSON: {"items":[{"uri","fileName","downloaded","state","progress"}]}.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Entries are written in map order, so read rebuilds the same age order.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject().put("uri", e.getKey()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("progress", item.progress));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by write. States of a download or playback that was going on when it
     * was written come back as QUEUED or STOPPED.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        // The default capacity applies, so a file with more records than that keeps only the
        // newest ones.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.edit(o.getString("uri"));
                item.fileName = o.optString("fileName", "");
                item.downloaded = o.optBoolean("downloaded", false);
                // Missing fields get defaults. A missing uri or an unknown state name fails the
                // whole read with an IOException.
                item.progress = o.optInt("progress", -1);
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                if (item.state == CacheItem.CacheState.DOWNLOADING)
                    item.state = CacheItem.CacheState.QUEUED;
                else if (item.state == CacheItem.CacheState.PLAYING || item.state == CacheItem.CacheState.STREAMING
                        || item.state == CacheItem.CacheState.PAUSED)
                    item.state = CacheItem.CacheState.STOPPED;
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
