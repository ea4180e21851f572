/*
 * Queries and updates of per-URI cache entries, answered by AudioCacheMap and by the service the
 * tests bind to.
 */
package dralelio.kids;

import dralelio.kids.CacheItem.CacheStatus;

/**
 * The calls an audio cache answers.
 */
public interface CacheHandle {

    /**
     * AudioCacheMap's setStatus calls this after it stores the new status.
     */
    interface StatusCallback {
        void onStatusChanged(String uri, CacheStatus status);
    }

    boolean isCached(String uri);

    String getFilePath(String uri);

    boolean hasItem(String uri);

    CacheItem getItem(String uri);

    void setCacheFlag(String uri, boolean isCached);

    void setStatus(String uri, CacheStatus status);

    void setProgress(String uri, int progress);
}
