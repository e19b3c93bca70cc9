/*
 * Single-method abstraction that AdMixin.tryToShowInterstitial calls to display an interstitial.
 */
package voiceapp.freakface.ad;

public interface AdInterstitial {

    void show();
}
