/*
 * STAND-IN for Google's User Messaging Platform ConsentInformation (the app's renamed
 * app.consent.ConsentInfo); com.google.android.ump is not available to this build. Consent is
 * never required here: every update succeeds with no form to show, and ads may be requested
 * (the ad stand-in has none to give).
 */
package app.consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInfo {
    /** Consent status: not required (UMP's ConsentStatus.NOT_REQUIRED). */
    public static final int STATUS_NOT_REQUIRED = 1;

    private boolean updated = false;

    public interface OnUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface UpdateFailureListener {
        void onConsentInfoUpdateFailure(ConsentError error);
    }

    ConsentInfo() {
    }

    /** Succeeds on the main thread, as the real update does once its request returns. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequest request,
                                         final OnUpdateSuccessListener onSuccess,
                                         UpdateFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updated = true;
                if (onSuccess != null) {
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            }
        });
    }

    public boolean canRequestAds() {
        return true;
    }

    public int getConsentStatus() {
        return STATUS_NOT_REQUIRED;
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    /** True once an update has completed. */
    public boolean isUpdated() {
        return updated;
    }
}
