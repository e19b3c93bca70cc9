/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the members that the app calls,
 * and no ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /** -1 is the full width, -2 the height that fits the screen. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
