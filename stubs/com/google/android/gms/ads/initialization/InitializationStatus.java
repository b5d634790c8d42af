/*
 * STAND-IN for com.google.android.gms.ads.initialization.InitializationStatus of Google Mobile Ads
 * (play-services-ads), which is not available to this build. It lists no adapters.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus {
    private final Map<String, Object> adapterStatusMap;

    public InitializationStatus(Map<String, Object> adapterStatusMap) {
        this.adapterStatusMap = adapterStatusMap;
    }

    public Map<String, Object> getAdapterStatusMap() {
        return adapterStatusMap;
    }
}
