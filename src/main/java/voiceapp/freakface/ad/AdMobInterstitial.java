/*
 * Wraps one AdMob InterstitialAd that starts loading when it is built and loads again each time
 * the user closes it, so show() can be called many times over the object's life.
 */
package voiceapp.freakface.ad;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitial implements AdInterstitial {

    private InterstitialAd interstitialAd;

    AdMobInterstitial(Context context, String interstitialId) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(interstitialId);
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialAdRequest);
        // Reloading on close gets the next ad ready; without this, every later show() would find
        // nothing loaded.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        });
    }

    @Override
    public void show() {
        // Calls made before a load completes, or after a load fails, display nothing and only log.
        if (interstitialAd.isLoaded()) {
            Log.d("_ad_interstitial", "AdMob Interstitial is loaded");
            interstitialAd.show();
        } else {
            Log.d("_ad_interstitial", "AdMob Interstitial isn't loaded");
        }
    }
}
