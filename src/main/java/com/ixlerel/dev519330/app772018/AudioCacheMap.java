package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by track URI, with their files in the cache directory. Holds at most
 * maxItems items: past that the least recently used unpinned items are dropped and their files
 * deleted. Saved to and loaded from a file in the app's files directory.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    private final int maxItems;
    // Access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
        this.maxItems = maxItems;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache directory: "audio" in the external cache directory, or in the internal one when
     * there is no external storage.
     */
    public String getDirectory() {
        final Context context = AndromoApplication.getInstance();
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, "audio").getAbsolutePath();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        notifyStatus(uri, state);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        setStatus(uri, state);
    }

    // A progress change is a change like a status change, so that it is saved
    public void setProgress(String uri, int progress) {
        setProgressAndStatus(uri, progress, getState(uri));
    }

    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            final CacheItem item = obtain(uri);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(uri, state);
    }

    /** Marks the item's file as kept in the cache (pinned) or not. */
    public synchronized void setCached(String uri, boolean cached) {
        obtain(uri).pinned = cached;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).pinned;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName != null ? fileName : "";
    }

    /** Same as setFileName with the name of path, a file in the cache directory. */
    public void setPath(String uri, String path) {
        setFileName(uri, new File(path).getName());
    }

    /** The full path of the item's file, or "" when it has none. */
    public String getFilePath(String uri) {
        final String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /** The item's file name if it has one, else a new unique one with the URI's extension. */
    public synchronized String createFileName(String uri) {
        final String fileName = getItem(uri).fileName;
        if (fileName.length() > 0) {
            return fileName;
        }
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
    }

    /**
     * Takes over the states and progress of other's items. Their file name and pinned flag are
     * taken only from items that have a file, so a file known to this map alone is kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                final CacheItem from = entry.getValue();
                final CacheItem to = obtain(entry.getKey());
                to.state = from.state;
                to.progress = from.progress;
                if (from.fileName.length() > 0) {
                    to.fileName = from.fileName;
                    to.pinned = from.pinned;
                }
            }
        }
    }

    /** Reads the items saved under filename; FileNotFoundException when there is no such file. */
    public void load(Context context, String filename, CancelHandle handle) throws IOException {
        final Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int i = in.readInt(); i > 0; i--) {
                if (handle != null && handle.isCancelled()) {
                    return;
                }
                final String uri = in.readUTF();
                final CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                loaded.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache file " + filename, e);
        }
        synchronized (this) {
            items.putAll(loaded);
            trim();
        }
    }

    /** Writes the items to filename through a temporary file; a cancelled save leaves the old file. */
    public void save(Context context, String filename, CancelHandle handle) throws IOException {
        final List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            entries = new ArrayList<>(items.entrySet());
        }
        final File file = context.getFileStreamPath(filename);
        final File temp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (handle != null && handle.isCancelled()) {
                    break;
                }
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
        if (handle != null && handle.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    private void trim() {
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > maxItems && it.hasNext()) {
            final Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned) {
                it.remove();
                final String fileName = entry.getValue().fileName;
                if (fileName.length() > 0) {
                    final File file = new File(getDirectory(), fileName);
                    final boolean ok = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(entry.getKey(), file.getAbsolutePath(), ok);
                    }
                }
            }
        }
    }
}
