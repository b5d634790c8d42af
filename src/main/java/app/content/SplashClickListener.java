/*
 * Sends every click on its view, with that view, to the splash activity's static handler along
 * with the captured activity.
 */
package app.content;

import android.view.View;

import com.galdenor.cdisplay.SplashActivity;

/**
 * Click listener forwarding to SplashActivity.
 */
public final class SplashClickListener implements View.OnClickListener {
    public final SplashActivity splashActivity;

    public SplashClickListener(SplashActivity activity) {
        splashActivity = activity;
    }

    @Override
    public final void onClick(View target) {
        SplashActivity.onViewClicked(splashActivity, target);
    }
}
