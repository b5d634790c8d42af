/*
 * Passes the consent form's dismissal result, with any error, to ConsentManager.onConsentStatus.
 */
package app.content;

import app.consent.ConsentDialog;
import app.consent.ConsentError;

public final class ConsentCallback implements ConsentDialog.DismissListener {
    @Override
    public final void onDismissed(ConsentError error) {
        ConsentManager.onConsentStatus(error);
    }
}
