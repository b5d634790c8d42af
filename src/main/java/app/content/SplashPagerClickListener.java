/*
 * Forwards clicks to the static SplashActivity.onPagerButtonClick, along with the activity and
 * pager captured at construction. One listener instance thus carries the context the static
 * handler needs.
 */
package app.content;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.galdenor.cdisplay.SplashActivity;

public final class SplashPagerClickListener implements View.OnClickListener {
	public final SplashActivity activity;
	public final ViewPager pager;
	
	public SplashPagerClickListener(SplashActivity activity, ViewPager pager) {
		this.activity = activity;
		this.pager = pager;
	}
	
	@Override
	public final void onClick(View v) {
		SplashActivity.onPagerButtonClick(activity, pager, v);
	}
}
