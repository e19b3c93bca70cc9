/*
 * Stand-in for Google Play Billing, which no registry here serves: the members that the app calls.
 * See BillingClient: it connects at once, knows no products and no purchases until a test adds
 * them, and its purchase screen never buys.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
