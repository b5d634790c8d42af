/*
 * Sets a notification channel's lockscreen visibility to the given value.
 */
package app.content;

import android.app.NotificationChannel;

public abstract class NotificationChannelUtils {
	public static void applyLockscreenVisibility(NotificationChannel channel, int visibility) {
		channel.setLockscreenVisibility(visibility);
	}
}
