package dralelio.kids;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class WifiUtils {

    // Set by KidsApplication when the app starts.
    static Context context;

    private WifiUtils() {
    }

    /**
     * True only when the active network is Wi-Fi and connected.
     */
    public static boolean isWifiConnected() {
        // context must be set first, by KidsApplication, or this throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // No active network, or a connected mobile one, gives false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }
}
