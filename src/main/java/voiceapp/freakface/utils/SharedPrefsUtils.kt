/*
 * Stores and reads whether the app was rated as one boolean in the default shared preferences,
 * under a key taken from a string resource.
 */
package voiceapp.freakface.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import voiceapp.freakface.R

fun Context.isAppRated() : Boolean {
    val prefs = getSharedPreferences()
    // Returns false until setAppRated has stored a value.
    return prefs.getBoolean(getString(R.string.shared_prefs_key_is_app_rated), false)
}

fun Context.setAppRated(isAppRated: Boolean) {
    val prefs = getSharedPreferences()
    prefs.edit()
            .putBoolean(getString(R.string.shared_prefs_key_is_app_rated), isAppRated)
            .apply()
}

private fun Context.getSharedPreferences() : SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(this)
}
