/*
 * When run, hands the captured Handler to SplashActivity.postNext.
 */
package app.content;

import android.os.Handler;

import com.galdenor.cdisplay.SplashActivity;

public final class SplashHandlerTask implements Runnable {
	public final Handler handler;
	
	public SplashHandlerTask(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void run() {
		SplashActivity.postNext(handler);
	}
}
