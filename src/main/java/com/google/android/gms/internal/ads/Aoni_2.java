/*
 * Reads the override network type held by a TelephonyDisplayInfo and returns it as an int.
 */
package com.google.android.gms.internal.ads;

import android.telephony.TelephonyDisplayInfo;

public abstract class Aoni_2 {
    public static int Ohl8(TelephonyDisplayInfo telephonyDisplayInfo) {
        return telephonyDisplayInfo.getOverrideNetworkType();
    }
}
