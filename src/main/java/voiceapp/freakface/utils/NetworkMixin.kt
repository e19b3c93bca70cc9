package voiceapp.freakface.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * True when an active network exists and is connected.
 */
@Suppress("DEPRECATION")
fun isInternetConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    return connectivityManager?.activeNetworkInfo?.isConnected == true
}
