/*
 * Each request runs on the IntentService worker thread, one at a time. onDestroy runs on the main
 * thread and sets the stopped flag, which the copy loop checks after each chunk. A request first
 * opens the connection, then rejects it by status code or MIME type, then streams the body into
 * the target file, and ends with exactly one of DOWNLOADED, CANCELLED or ERROR. Every broadcast
 * comes from broadcastIntent, so a listener can match it to its request by the copied extras.
 */
package dralelio.kids;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the queued URIs over HTTP or HTTPS, one at a time in the order queued, each to its
 * TO_PATH. Every broadcast carries the request's extras: DOWNLOADING, PROGRESS as bytes arrive,
 * then DOWNLOADED, ERROR, or CANCELLED when the service is stopped during the download. No
 * partial file is left behind.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because onDestroy writes it on the main thread while the worker thread reads it.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String fromUri = intent.getStringExtra("dralelio.kids.extra.FROM_URI");
        // TO_PATH must be present, since File throws NullPointerException for a null path.
        File file = new File(intent.getStringExtra("dralelio.kids.extra.TO_PATH"));
        String acceptHeader = intent.getStringExtra("dralelio.kids.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("dralelio.kids.extra.UNACCEPTABLE_MIME_TYPES");

        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode sends the request. A code of 400 or more becomes an IOException, so
            // the catch deletes the file and broadcasts ERROR with the code and message.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // The parameters are dropped before the lookup, so "audio/mpeg; charset=x" is compared
            // as "audio/mpeg"; when no Content-Type is sent, the empty string is compared.
            String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            // getContentLength gives -1 when the length is unknown, and that value is passed on as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            // Opening the stream creates the file or truncates an existing one.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The flag is checked only after read returns, so a stop during a blocking
                    // read takes effect when the next chunk arrives, and that chunk is not
                    // written.
                    if (stopped) break;
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // One broadcast goes out per chunk of at most 8192 bytes, so a 1,048,576-byte
                    // body gives at least 128 PROGRESS broadcasts.
                    Intent progress = broadcastIntent(intent, "PROGRESS");
                    progress.putExtra("dralelio.kids.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("dralelio.kids.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            finally {
                // Both streams are closed before the file is deleted or reported, and also when
                // the copy throws.
                out.close();
                in.close();
            }

            // A stopped copy leaves a partial file, so it is deleted before CANCELLED is sent.
            if (stopped) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        }
        catch (IOException e) {
            // This also runs when the failure came before the file was opened; deleting a file
            // that does not exist just returns false.
            file.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            // Some IOExceptions have no message, so toString gives at least the exception's class
            // name.
            error.putExtra("dralelio.kids.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally {
            // Runs on every path, including ERROR and CANCELLED.
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, what));
    }

    // A broadcast that passes on the request's extras.
    private static Intent broadcastIntent(Intent request, String what) {
        Intent intent = new Intent("dralelio.kids.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so FROM_URI, TO_PATH and any caller extras come back on
        // each broadcast.
        intent.putExtras(request);
        return intent;
    }
}
