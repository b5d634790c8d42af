/*
 * Routes a failed consent-info update to ConsentManager.onConsentError, passing the error through
 * unchanged.
 */
package app.content;

import app.consent.ConsentError;
import app.consent.ConsentInfo;

public final class ConsentFailureListener implements ConsentInfo.UpdateFailureListener {
    @Override
    public final void onConsentInfoUpdateFailure(ConsentError error) {
        ConsentManager.onConsentError(error);
    }
}
