/*
 * Click listener that hands each click to SplashActivity.handleContinueClick, passing the stored
 * activity and the clicked view.
 */
package app.content;

import android.view.View;

import com.galdenor.cdisplay.SplashActivity;

public final class SplashContinueListener implements View.OnClickListener {
    public final SplashActivity activity;

    public SplashContinueListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SplashActivity.handleContinueClick(this.activity, view);
    }
}
