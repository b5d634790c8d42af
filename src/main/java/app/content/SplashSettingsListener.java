/*
 * Click listener that hands each click to SplashActivity.handleSettingsClick, passing the stored
 * activity and the clicked view.
 */
package app.content;

import android.view.View;

import com.galdenor.cdisplay.SplashActivity;

public final class SplashSettingsListener implements View.OnClickListener {
    public final SplashActivity activity;

    public SplashSettingsListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SplashActivity.handleSettingsClick(this.activity, view);
    }
}
