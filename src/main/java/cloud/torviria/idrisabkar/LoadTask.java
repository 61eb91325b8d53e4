package cloud.torviria.idrisabkar;

import android.os.AsyncTask;

/**
 * A background fetch of a track's metadata that the caller can cancel while it runs.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
}
