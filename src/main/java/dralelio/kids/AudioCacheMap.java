package dralelio.kids;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import dralelio.kids.CacheItem.CacheStatus;

/**
 * An audio cache: the map from a URI to its CacheItem. It is written to and read from a cache
 * file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap implements CacheHandle {

    public interface DeleteCallback {
        void onDeleteResult(String uri, String filePath, boolean success);
    }

    // The map that stands for no cache.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Told of every status set.
    public volatile StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;

    /**
     * ConcurrentHashMap takes no null keys, so the setters throw NullPointerException for a null
     * URI; find guards the reads.
     */
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.cached;
    }

    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        return item != null && item.path != null ? item.path : "";
    }

    public boolean hasItem(String uri) {
        return find(uri) != null;
    }

    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        // An unknown URI gets a new empty item that is not stored, so changing it does not change
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public void setCacheFlag(String uri, boolean isCached) {
        item(uri).cached = isCached;
    }

    public void setStatus(String uri, CacheStatus status) {
        item(uri).status = status;

        // Read once into a local, so a callback cleared by another thread between the check and
        // the call cannot throw.
        StatusCallback callback = statusCallback;
        if (callback != null) callback.onStatusChanged(uri, status);
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * The folder audio files are kept in: the app's own folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/dralelio.kids/files/audio").getPath();
    }

    /**
     * A file in getDirectory() named after the URI's last path segment. The name-based UUID of
     * the whole URI before it keeps the paths of distinct URIs apart.
     */
    public String generatePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // For ".../songs/song.mp3" the name is "<UUID of the URI>_song.mp3"; a URI with no path
        // segment ends in "_audio". The same URI always gives the same path.
        String name = UUID.nameUUIDFromBytes(uri.getBytes()) + "_" + (segment != null ? segment : "audio");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The items of other join this map. For a URI both hold, the cached entry wins; when both or
     * neither are cached, this map's entry stays.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // && binds tighter than ||: theirs is taken when mine is absent, or uncached while
            // theirs is cached. The other map's item object itself is stored, so both maps share
            // it.
            if (mine == null || !mine.cached && entry.getValue().cached) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void write(DataOutputStream os) throws IOException {
        // A copy, so the count written matches the entries written while other threads change
        // items.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        os.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            os.writeUTF(entry.getKey());
            // writeUTF rejects null, so a null path is written, and read back, as "".
            os.writeUTF(item.path != null ? item.path : "");
            os.writeBoolean(item.cached);
            // Stored by constant name; renaming a CacheStatus constant makes older files fail to
            // read.
            os.writeUTF(item.status.name());
            os.writeInt(item.progress);
        }
    }

    // Adds the items that write wrote.
    public void read(DataInputStream is) throws IOException {
        int count = is.readInt();
        for (int i = 0; i < count; i++) {
            String uri = is.readUTF();
            String path = is.readUTF();
            boolean cached = is.readBoolean();
            CacheStatus status;
            try {
                status = CacheStatus.valueOf(is.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache status", e);
            }
            // Items join those already held; a URI read twice keeps the later entry.
            items.put(uri, new CacheItem(path, cached, status, is.readInt()));
        }
    }

    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    private CacheItem item(String uri) {
        // putIfAbsent keeps an item another thread stored first; fresh is then dropped.
        CacheItem fresh = CacheItem.empty();
        CacheItem item = items.putIfAbsent(uri, fresh);
        return item != null ? item : fresh;
    }
}
