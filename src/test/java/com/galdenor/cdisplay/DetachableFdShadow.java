package com.galdenor.cdisplay;

import android.os.ParcelFileDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Robolectric's ParcelFileDescriptor cannot detach its descriptor (the platform code needs
 * Android's FileDescriptor). This hands out the real descriptor number, as a device does, and
 * keeps the file open for whoever took it over.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachableFdShadow extends ShadowParcelFileDescriptor {
    private static final List<DetachableFdShadow> DETACHED = new ArrayList<>();

    @Implementation
    protected int detachFd() {
        synchronized (DETACHED) {
            DETACHED.add(this);
        }
        return getFd();
    }
}
