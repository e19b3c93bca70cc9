/*
 * Replacement for Firebase Remote Config, which no registry here serves: defaults, typed reads and
 * settings. fetchAndActivate takes the "remote" values from this machine instead of Firebase's
 * servers: the properties file that the system property firebase.remoteconfig.file names. With
 * none given, or one that can't be read, the fetch fails as it does offline and the values stay.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String VALUES_FILE_PROPERTY = "firebase.remoteconfig.file";

    private static FirebaseRemoteConfig instance;

    private volatile Map<String, String> defaults = new HashMap<>();
    private volatile Map<String, String> activated = new HashMap<>();
    /** Kept as given; with no server to spare, fetches are not throttled by it. */
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaultValues) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaultValues.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        defaults = values;
        return Tasks.forResult(null);
    }

    /** Succeeds with true when the fetched values differ from the active ones. */
    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty(VALUES_FILE_PROPERTY);
        if (path == null) {
            return Tasks.forException(new IOException("No connection to the remote values"));
        }
        Properties properties = new Properties();
        try (Reader reader = new FileReader(path)) {
            properties.load(reader);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        Map<String, String> fetched = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            fetched.put(key, properties.getProperty(key));
        }
        boolean updated = !fetched.equals(activated);
        activated = fetched;
        return Tasks.forResult(updated);
    }

    /** The active value, else the default, else "" as for a key that is set nowhere. */
    public String getString(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value.trim();
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
