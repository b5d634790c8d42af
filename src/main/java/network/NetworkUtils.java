package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connection checks for remote documents.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when a connected network that is not metered is active, so a remote document can be
     * read page by page over it; otherwise the reader copies the document first.
     */
    public static boolean canStream(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && !manager.isActiveNetworkMetered();
    }
}
