/*
 * Bridges a successful consent-information update to ConsentManager.initConsent, passing the
 * activity captured at construction.
 */
package app.content;

import android.app.Activity;

import app.consent.ConsentInfo;

public final class ConsentUpdateListener implements ConsentInfo.OnUpdateSuccessListener {
	public final Activity activity;
	
	public ConsentUpdateListener(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onConsentInfoUpdateSuccess() {
		ConsentManager.initConsent(activity);
	}
}
