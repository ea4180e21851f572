package dralelio.kids;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file, then
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    // The id of the notification the cache writers show while in the foreground.
    static final int NOTIFICATION_ID = 74405;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including one by startForegroundService, goes to the foreground on the main
        // thread before the work is queued.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
        // Only a registered map is saved; with none, the file is left alone and ERROR is sent.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                writeCache(this, filename, cache);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent response = new Intent("dralelio.kids.AudioCacheSaver.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("dralelio.kids.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's earlier contents.
        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            cache.write(os);
        }
        finally {
            // close flushes the buffered bytes; without it the file would be left short.
            os.close();
        }
    }

    /**
     * A service started with startForegroundService must go into the foreground; this does it on
     * the channel that AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        // The cache writers share NOTIFICATION_ID, so they show one notification; the
        // "audio_cache" channel must exist before this runs.
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOnlyAlertOnce(true)
                        .build());
    }
}
