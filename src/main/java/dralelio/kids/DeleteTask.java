package dralelio.kids;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a background thread and reports on the main thread whether all of
 * them were deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteTaskListener {
        void onResult(boolean success);
    }

    private final DeleteTaskListener listener;

    public DeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A failed delete does not stop the loop; File.delete fails on a missing file or a
            // folder with contents.
            if (!new File(path).delete()) success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The listener may be null.
        if (listener != null) listener.onResult(success);
    }
}
