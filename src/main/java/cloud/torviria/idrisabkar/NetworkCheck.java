package cloud.torviria.idrisabkar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's active network. AudioCacheService hands it the application context
 * when it is created; until then there is no network to report.
 */
final class NetworkCheck
{
    private static Context appContext;

    private NetworkCheck()
    {
    }

    static void init(Context context)
    {
        // Only the application context is kept, so the static field holds no screen or service.
        appContext = context.getApplicationContext();
    }

    /**
     * A network is connected.
     */
    static boolean isAvailable()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A network is connected and it is not roaming, so downloads may start on their own.
     */
    static boolean isAllowedNetwork()
    {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && !info.isRoaming();
    }

    private static NetworkInfo getActiveNetworkInfo()
    {
        // Before init, both checks report no network.
        if (appContext == null) return null;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
