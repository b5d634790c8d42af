/*
 * STAND-IN for Google's User Messaging Platform UserMessagingPlatform (the app's renamed
 * app.consent.ConsentPlatform); com.google.android.ump is not available to this build. It hands
 * out one ConsentInfo and never needs a form.
 */
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentPlatform {
    private static ConsentInfo info;

    private ConsentPlatform() {
    }

    public static synchronized ConsentInfo getConsentInfo(Context context) {
        if (info == null) {
            info = new ConsentInfo();
        }
        return info;
    }

    /** No form is required, so the listener hears at once (on the main thread) with no error. */
    public static void showFormIfRequired(Activity activity, final ConsentDialog.DismissListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDismissed(null);
            }
        });
    }
}
