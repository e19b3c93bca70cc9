/*
 * Stand-in for Google Play Billing, which no registry here serves: the members that the app calls.
 * See BillingClient: it connects at once, knows no products and no purchases until a test adds
 * them, and its purchase screen never buys.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from JSON with "productId" and "price". */
public class SkuDetails {

    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
