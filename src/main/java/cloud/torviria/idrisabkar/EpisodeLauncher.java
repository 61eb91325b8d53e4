package cloud.torviria.idrisabkar;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the episode screen with the given intent (its TRACK_INDEX extra names the episode).
 * Runs after the ad that {@link ActivityCleanup#runAfterAd} may show.
 */
public class EpisodeLauncher implements Runnable {

    private final Context context;
    private final Intent intent;

    public EpisodeLauncher(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // The intent is started as given, so any flags the context needs must already be set on
        // it.
        context.startActivity(intent);
    }
}
