/*
 * Returns the importance level of a notification channel, via NotificationChannel.getImportance.
 */
package com.google.android.gms.ads.internal.util;

import android.app.NotificationChannel;

public abstract class Aelo_2 {
    public static int Ohl8(NotificationChannel notificationChannel) {
        return notificationChannel.getImportance();
    }
}
