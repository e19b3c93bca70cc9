/*
 * Sets up Firebase Remote Config through three static calls: fetch settings, local defaults for
 * the keys the app reads, and a fetch that activates new values and logs the result. The
 * interstitial probabilities read in AdMixin come from here, falling back to these defaults until
 * fetched values are active.
 */
package voiceapp.freakface.config;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

public class RemoteConfig {

    public static void setup() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(86400)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
    }

    public static void setDefaultValues() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        Map<String, Object> defaultConfig = new HashMap<>();
        // A default of 1.0 means an interstitial is tried every time until remote values are
        // active.
        defaultConfig.put("DROID_INTERSTITIAL_PROBABILITY_DEFAULT", 1.0);
        defaultConfig.put("DROID_INTERSTITIAL_PROBABILITY_FIRST_OPEN", 1.0);
        defaultConfig.put("PICTURE_WIDTH", 800);
        defaultConfig.put("SERVER_URL", "http://predict-server.example:5005/predict");
        defaultConfig.put("SERVER2_URL", "http://predict-server.example:5007/predict");
        defaultConfig.put("DROID_ALERT_RATE_SHOW", false);
        remoteConfig.setDefaultsAsync(defaultConfig);
    }

    public static void fetch() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // false when the fetched values were already active, so nothing changed.
                        boolean updated = task.getResult();
                        Log.d("_config", "Fetch and activate succeeded");
                        Log.d("_config", "Config params updated: " + updated);
                    } else {
                        Log.d("_config", "Fetch failed");
                    }
                });
    }
}
