/*
 * Sets a channel's light colour before the channel is registered with the manager.
 */
package app.content;

import android.app.NotificationChannel;

public abstract class NotificationChannelHelper {
  public static void setChannelLightColor(NotificationChannel channel, int color) {
    channel.setLightColor(color);
  }
}
