/*
 * Returns a display cutout's bounding rectangles as a raw List, from
 * DisplayCutout.getBoundingRects.
 */
package com.google.android.gms.ads.internal.util;

import android.view.DisplayCutout;

import java.util.List;

public abstract class Luug_2 {
    public static List Ohl8(DisplayCutout displayCutout) {
        return displayCutout.getBoundingRects();
    }
}
