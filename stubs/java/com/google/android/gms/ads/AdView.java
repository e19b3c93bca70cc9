/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the members that the app calls,
 * and no ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty banner view: it is added to the layout, and loadAd loads nothing. */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    /** With no ad loaded the banner takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
