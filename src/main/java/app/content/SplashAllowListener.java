/*
 * Click listener that hands each click to SplashActivity.handleAllowClick, passing the stored
 * activity and the clicked view.
 */
package app.content;

import android.view.View;

import com.galdenor.cdisplay.SplashActivity;

public final class SplashAllowListener implements View.OnClickListener {
    public final SplashActivity activity;

    public SplashAllowListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SplashActivity.handleAllowClick(this.activity, view);
    }
}
