package dralelio.kids;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file's name and then broadcasts LOADED; FILE_NOT_FOUND or ERROR when it cannot.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no file name, so nothing is read or broadcast.
        if (intent == null) return;

        String filename = intent.getStringExtra("dralelio.kids.extra.FILENAME");
        String result;
        try {
            // The map is registered only when the whole file was read; a failure leaves the
            // registration as it was.
            AudioCacheService.registerCache(filename, readCache(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            // This catch comes before IOException, its superclass, so a missing file is told apart
            // from a damaged one.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }

        Intent response = new Intent("dralelio.kids.AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("dralelio.kids.extra.FILENAME", filename);
        // MERGE_AND_DELETE is passed back unchanged, and is false when absent.
        response.putExtra("dralelio.kids.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("dralelio.kids.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }

    /**
     * The map stored in the app's private file of that name.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        DataInputStream is = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            cache.read(is);
        }
        finally {
            is.close();
        }
        return cache;
    }
}
