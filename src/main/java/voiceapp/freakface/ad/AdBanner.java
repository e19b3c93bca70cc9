/*
 * Marker type for banner ads; it declares no methods.
 */
package voiceapp.freakface.ad;

public interface AdBanner {
}
