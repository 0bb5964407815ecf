/*
 * Stand-in for MPAndroidChart's Utils (com.github.PhilJay:MPAndroidChart), because that library is
 * not served here; the app uses only convertDpToPixel. It reads the screen density from
 * Resources.getSystem(), so it needs no init(Context).
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {

    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
