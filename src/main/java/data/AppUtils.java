package data;

import android.content.Context;

import com.galdenor.cdisplay.R;

/**
 * Theme helper for contexts the reader creates or is handed (popup wrappers, list parents).
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Adds the app theme's attributes to the context's theme without overriding the ones it
     * already sets, so widgets inflated there resolve the app's colours and styles.
     */
    public static void applyTheme(Context context) {
        context.getTheme().applyStyle(R.style.AppTheme, false);
    }
}
