/*
 * Click listener that hands each click to SplashActivity.handleQuitClick, passing the stored
 * activity and the clicked view.
 */
package app.content;

import android.view.View;

import com.galdenor.cdisplay.SplashActivity;

public final class SplashQuitListener implements View.OnClickListener {
    public final SplashActivity activity;

    public SplashQuitListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SplashActivity.handleQuitClick(this.activity, view);
    }
}
