/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the members that the app calls,
 * and no ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Never loaded, so isLoaded is always false and show does nothing. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
