/*
 * Static entry points for ads: initAdMob registers test device IDs and starts the Mobile Ads SDK,
 * the two factory methods build AdMob-backed banner and interstitial objects behind the AdBanner
 * and AdInterstitial interfaces, and tryToShowInterstitial decides by a remote-config probability
 * whether to display an interstitial. The only shared state is a static flag that picks a separate
 * probability for the first attempt in the process.
 */
package voiceapp.freakface.ad;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.List;

import voiceapp.freakface.utils.RandomUtils;

public class AdMixin {

    /**
     * Process-wide and never reset, so only the first tryToShowInterstitial call after the class
     * loads reads the first-open key.
     */
    private static boolean isInterstitialFirst = true;

    public static void initAdMob(Context context) {
        // Sets the request configuration before starting the SDK so it is in place for ad requests
        // made after this call.
        setAdMobTestDevices();
        MobileAds.initialize(context, initializationStatus -> {
        });
    }

    public static AdBanner initAdMobBanner(Context context, ViewGroup container, String bannerId) {
        Log.d("_ad_banner", "Creating AdMob banner with id = " + bannerId);
        return new AdMobBanner(context, container, bannerId);
    }

    public static AdInterstitial initAdMobInterstitial(Context context, String interstitialId) {
        Log.d("_ad_interstitial", "Creating AdMob interstitial with unit id = " + interstitialId);
        return new AdMobInterstitial(context, interstitialId);
    }

    /**
     * The remote value acts as a fraction from 0 to 1 because RandomUtils compares it with a
     * uniform double in [0,1): 0.3 shows about three times in ten, 0 never, and the 1.0 default
     * always, as long as the ad is loaded.
     */
    public static void tryToShowInterstitial(AdInterstitial adInterstitial) {
        double probability;
        if (isInterstitialFirst) {
            // Cleared before reading, so even a failed or skipped show uses up the first-open
            // attempt.
            isInterstitialFirst = false;
            probability = FirebaseRemoteConfig.getInstance().getDouble("DROID_INTERSTITIAL_PROBABILITY_FIRST_OPEN");
            Log.d("_ad_interstitial", "Trying to show interstitial with first open probability = " + probability);
        } else {
            probability = FirebaseRemoteConfig.getInstance().getDouble("DROID_INTERSTITIAL_PROBABILITY_DEFAULT");
            Log.d("_ad_interstitial", "Trying to show interstitial with default probability = " + probability);
        }
        if (RandomUtils.trueWithPercentage(probability)) {
            adInterstitial.show();
        }
    }

    /**
     * Marks these IDs as test devices so requests from them are served as test ads.
     */
    private static void setAdMobTestDevices() {
        List<String> devices = Arrays.asList(
                "A8B71F056FFFA35F1D14AA54DB4CCC89",
                "A2E61F204A596ADDA52D18AE5ADCB9FF",
                "7F82BB5E4DA80F01D323487A2957FEEB",
                "CE85EDF994B5BCCEED12DEC6943C34E8",
                "0AD86B79E95C846BFD560123E04753A2",
                "3E3711856F80F9C54CEF18CFB0AF41BA",
                "5CD65BD27ADFBB5DBBDD282A9EC2C35B",
                "035859DD0E067567805B044CEAAF4B85",
                "7CC2F459162E16BD70D16C0C0EB8F9BF",
                "9005475123C80FB77491CA6BD59A470F",
                "1DAA0FCBC044309FD09338847270BE2B",
                "412076A978E5D5B21C078D3E9583A513",
                "1689B551A9D7D7511033738FB843FE7E",
                "099D02BADA15356A1B0FD3434A22B864"
        );
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(devices)
                .build();
        MobileAds.setRequestConfiguration(configuration);
    }
}
