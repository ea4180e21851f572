package dralelio.kids;

/**
 * One URI's entry in an audio cache: where its file is kept, whether the file is cached, and how
 * its download goes.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Each field is volatile on its own; a reader may see one field updated before another.
     */
    public volatile String path;
    public volatile boolean cached;
    public volatile CacheStatus status;
    public volatile int progress;

    public CacheItem(String path, boolean cached, CacheStatus status, int progress) {
        this.path = path;
        this.cached = cached;
        this.status = status;
        this.progress = progress;
    }

    // An item with no path, not cached.
    public static CacheItem empty() {
        // A new object on each call.
        return new CacheItem("", false, CacheStatus.READY, 0);
    }
}
