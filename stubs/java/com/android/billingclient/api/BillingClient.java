/*
 * Stand-in for Google Play Billing, which no registry here serves: the members that the app calls.
 * See BillingClient: it connects at once, knows no products and no purchases until a test adds
 * them, and its purchase screen never buys.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int SERVICE_DISCONNECTED = -1;
    }

    /** What the store knows; only a test's own call fills these. */
    private static final List<SkuDetails> storeSkuDetails = new ArrayList<>();
    private static final List<Purchase> storePurchases = new ArrayList<>();

    private boolean ready;

    /** For tests only: the store now offers this product. */
    public static synchronized void addSkuDetails(SkuDetails skuDetails) {
        storeSkuDetails.add(skuDetails);
    }

    /** For tests only: the store now holds this purchase of the user's. */
    public static synchronized void addPurchase(Purchase purchase) {
        storePurchases.add(purchase);
    }

    /** For tests only: the store forgets every product and purchase. */
    public static synchronized void clearStore() {
        storeSkuDetails.clear();
        storePurchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (SkuDetails skuDetails : storeSkuDetails) {
                if (params.getSkusList().contains(skuDetails.getSku())) {
                    found.add(skuDetails);
                }
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /** The purchase screen never buys: no store is here to pay in. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(ready ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), new ArrayList<>(storePurchases));
        }
    }

    public static class Builder {

        /** Never called back: the purchase screen never buys. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
