/*
 * Wraps the Mobile Ads interstitial API behind the controller's provider interface, and asks for
 * consent before both SDK setup and each ad request. load starts an asynchronous request whose
 * callback stores the ad in interstitialAd, or clears it on failure. show displays a stored ad
 * once and then drops the reference, so each loaded ad is shown at most one time. release only
 * drops the reference.
 */
package ads;

import android.app.Activity;

import app.content.ConsentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class AdMobInterstitial implements InterstitialController.InterstitialProvider
{

	private static String adUnitId;
	InterstitialAd interstitialAd = null;
	AdMobInterstitial(Activity context)
	{
		// Without consent the SDK is never initialized; the completion listener does nothing.
		if (ConsentManager.consentForm.canRequestAds())
			MobileAds.initialize(context, new OnInitializationCompleteListener() {
			    @Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
			    }
			});
		adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	}
	@Override
	public void load(Activity activity, String unitId) {
		// Without consent no request is made, so show keeps returning false while interstitialAd
		// is null.
		if (!ConsentManager.consentForm.canRequestAds())
			return;
	    AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(activity,unitId, adRequest,
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The reference stays null until an ad is loaded.
				interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
				interstitialAd = null;
            }
        });
		
	}

	@Override
	public boolean show(Activity activity) {
		if (interstitialAd != null)
		{
			interstitialAd.show(activity);
			// Clearing after showing means the next show returns false until another load
			// completes.
			interstitialAd = null;
			return true;
		}
		return false;
	}

	@Override
	public void release() {
		if (interstitialAd != null)
		{
			interstitialAd = null;
		}
		
	}
	
}
