/*
 * Marks one key as downloaded in a named cache file and reports the outcome by local broadcast.
 * The map is the one AudioCacheService has registered under the name, so that in-memory map
 * changes too; failing that, it is read from the file, or a new empty map is used. SAVED carries
 * the path and autoplay extras and is sent only after the file is written; ERROR is sent
 * otherwise, and both carry KEY.
 */
package dralelio.kids;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import dralelio.kids.CacheItem.CacheStatus;

/**
 * Stores a finished download into a cache file other than the current one: the key is flagged
 * cached at its path, the file is written, and SAVED is broadcast; ERROR when that fails.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes into the foreground before its intent is queued, as a service started
        // with startForegroundService must; it uses the same notification id as AudioCacheSaver.
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (intent == null
                || !"dralelio.kids.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String filename = intent.getStringExtra("dralelio.kids.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("dralelio.kids.extra.KEY");
        String path = intent.getStringExtra("dralelio.kids.extra.PATH");

        Intent response = new Intent("dralelio.kids.AudioCacheUpdater.broadcast.SAVED");
        try {
            // The registered map, else the one in the file, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.readCache(this, filename);
                }
                catch (FileNotFoundException e) {
                    // FileNotFoundException is an IOException, so it has to be caught in this
                    // inner block: a missing file starts an empty map, and any other read failure
                    // falls through to the outer catch and ERROR.
                    cache = new AudioCacheMap(null);
                }
            }
            // Path and flag are set before setStatus, so the StatusCallback that setStatus calls
            // sees a complete entry.
            cache.setPath(key, path);
            cache.setCacheFlag(key, true);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, cache);

            response.putExtra("dralelio.kids.extra.PATH", path);
            response.putExtra("dralelio.kids.extra.AUTOPLAY", intent.getBooleanExtra("dralelio.kids.extra.AUTOPLAY", false));
            response.putExtra("dralelio.kids.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("dralelio.kids.extra.AUTOPLAY_INTENT"));
        }
        catch (IOException e) {
            e.printStackTrace();
            response.setAction("dralelio.kids.AudioCacheUpdater.broadcast.ERROR");
        }
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("dralelio.kids.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
