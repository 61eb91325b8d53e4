package cloud.torviria.idrisabkar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the app's glue to an ad service, which is not rebuilt here. No ad is ever
 * loaded or shown: the ad layout stays empty and gone, and work that would wait for an ad runs at
 * once.
 */
public final class ActivityCleanup {

    private ActivityCleanup() {
    }

    /** Shows no ad: the ad layout is left empty and gone. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No ad is shown first, so task runs at once. */
    public static void runAfterAd(Activity activity, Runnable task) {
        task.run();
    }

    /** Holds no ad, so there is nothing to release. */
    public static void release() {
    }

    /** Holds no ad for the stopped activity, so there is nothing to do. */
    public static void onActivityStopped(Activity activity) {
    }
}
