/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the members that the app calls,
 * and no ad is ever loaded.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
