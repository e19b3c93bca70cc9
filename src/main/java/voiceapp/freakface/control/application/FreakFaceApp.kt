/*
 * Runs once per process before any activity: it sets up remote config, applies its defaults,
 * starts a fetch, then initializes the ads SDK.
 */
package voiceapp.freakface.control.application

import androidx.multidex.MultiDexApplication
import voiceapp.freakface.ad.AdMixin
import voiceapp.freakface.config.RemoteConfig

class FreakFaceApp : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        // setup remote config
        RemoteConfig.setup()
        RemoteConfig.setDefaultValues()
        RemoteConfig.fetch()

        // initialize Mobile Ads SDK
        AdMixin.initAdMob(this)
    }
}
