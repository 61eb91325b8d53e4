package cloud.torviria.idrisabkar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the listener on the main thread whether they are
 * gone. A file that was already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleteFinished(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // An empty list of paths reports success.
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // Failure only when the file still exists after delete. A missing file counts as
            // deleted.
            if (!file.delete() && file.exists())
            {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // A null listener is allowed, and the result is then dropped.
        if (listener != null)
        {
            listener.onDeleteFinished(success);
        }
    }
}
