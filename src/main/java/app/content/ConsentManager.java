/*
 * Drives the consent flow through static state. requestConsentInfo fetches the consent info once,
 * keeps it in consentForm and requests an update with success and failure listeners. initConsent
 * shows the form when required. Its dismissal reaches onConsentStatus, which logs any error and
 * queries canRequestAds on the stored info, so requestConsentInfo must run first.
 */
package app.content;

import android.app.Activity;
import android.util.Log;

import app.consent.ConsentError;
import app.consent.ConsentInfo;
import app.consent.ConsentPlatform;
import app.consent.ConsentRequest;

public abstract class ConsentManager {
    public static ConsentInfo consentForm;

    public static void onConsentStatus(ConsentError status) {
        if (status != null) {
            logConsentStatus(status);
        }
        checkCanRequestAds(status);
    }

    public static void initConsent(Activity activity) {
        registerConsentCallback(activity);
    }

    private static void registerConsentCallback(Activity activity) {
        ConsentPlatform.showFormIfRequired(activity, new ConsentCallback());
    }

    public static void requestConsentInfo(Activity activity) {
        if (consentForm == null) {
            ConsentRequest params = new ConsentRequest.Builder()
                .build();
            consentForm = ConsentPlatform.getConsentInfo(activity);
            ConsentUpdateListener onSuccess = new ConsentUpdateListener(activity);
            ConsentFailureListener onFailure = new ConsentFailureListener();
            consentForm.requestConsentInfoUpdate(activity, params, onSuccess, onFailure);

            consentForm.canRequestAds();
        }
    }

    /**
     * Logs a warning tagged Consent in the form "code: message".
     */
    private static void logConsentStatus(ConsentError status) {
        final String s = String.format("%s: %s", status.getCode(), status.getMessage());
        Log.w("Consent", s);
    }

    private static void checkCanRequestAds(ConsentError status) {
        consentForm.canRequestAds();
    }

    public static void onConsentError(ConsentError status) {
        logConsentStatus(status);
    }
}
