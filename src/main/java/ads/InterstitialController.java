/*
 * Counts user actions down toward an interstitial. onAction subtracts each increment from count,
 * and once count reaches zero or below it asks the provider to show an ad, falling back to
 * AdPlaceHolder. The count is saved through CacheSettings and read back by attach, which requests
 * a new ad only for a different activity.
 */
package ads;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import app.actions.CacheSettings;
import app.content.CDisplayApp;

import com.galdenor.cdisplay.ad.AdPlaceHolder;

public class InterstitialController
{
	
	private int count = 19;
	private int suppressed = 0;
	private Activity activity = null;
	private InterstitialProvider provider;
	public interface InterstitialProvider
	{
		public void load(Activity activity, String unitId);
		public boolean show(Activity activity);
		public void release();		
	}
	public InterstitialController(Activity context)
	{
		provider = new AdMobInterstitial(context);
	}
	/**
	 * Only a count below 3 is refilled to 19: 10 stays 10, while 2 becomes 19. suppressed is
	 * cleared either way.
	 */
	private void restoreCount() {
		if (count < 3)
			count = 19;
		suppressed = 0;
	}

	private InterstitialProvider getProvider() {
		return provider;
	}

	public boolean isAdDue() {
		return suppressed == 0 ? count <= 0 : false;
	}

	public void resetCount() {
		count = 19;
		CacheSettings.setCacheCount(CDisplayApp.getInstance(), count);
	}

	public void onAction(Activity context, int cacheIncrement) {
		if (suppressed == 0)
		{
			count -= cacheIncrement;
			if (count <= 0)
				if (!getProvider().show(context))
				{
					try {
						AdPlaceHolder.show(context);
					} catch (ActivityNotFoundException e) {
						if (activity != null)
							activity.finish();
					}				
				}
			// The count is saved even at zero or below; it stays there until resetCount or
			// restoreCount refills it.
			CacheSettings.setCacheCount(context, count);
		}
	}

	public void detach() {
		restoreCount();
		activity = null;
		getProvider().release();
	}

	public boolean wouldExpire(int delta) {
		return suppressed == 0 ? count - delta <= 0 : false;
	}

	public void attach(Activity o, String unitId) {
		count = CacheSettings.getCacheCount(o);
		if (!o.equals(activity))
			getProvider().load(o, unitId);
		activity = o;
		restoreCount();
	}
}
