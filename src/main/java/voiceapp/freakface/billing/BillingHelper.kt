/*
 * Wraps a Play Billing client that is built on the application context and has this object as its
 * purchase listener. connect starts the connection and calls onConnected only when setup reports
 * OK. Each checkConnectionAnd… method first starts a connection if the client is not ready. It
 * then queries product details, launches the purchase screen, or reads the owned purchases. Owned
 * purchases from queryPurchases and new ones from onPurchasesUpdated both pass through
 * handOnValidPurchases. That filter passes only purchases in the PURCHASED state whose signature
 * verifies to onPurchase.
 */
package voiceapp.freakface.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import voiceapp.freakface.security.verify

/**
 * Owns the BillingClient. Only purchased purchases whose signature verifies with the app's Play
 * public key are handed on to onPurchase.
 */
class BillingHelper(
    context: Context,
    private val onConnected: () -> Unit,
    private val onSkuDetailsRetrieved: (List<SkuDetails>?) -> Unit,
    private val onPurchase: (Purchase) -> Unit
) : PurchasesUpdatedListener {

    /**
     * The client keeps the application context, so it holds no Activity. setListener(this) routes
     * every purchase update to onPurchasesUpdated, and the billing library requires
     * enablePendingPurchases before build.
     */
    private val billingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    fun connect() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any other setup code is dropped, so onConnected is never called after a failed
                // setup.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    onConnected()
                }
            }

            // Nothing reconnects at this point; the next checkConnection starts a new connection
            // once isReady is false.
            override fun onBillingServiceDisconnected() {}
        })
    }

    fun disconnect() {
        billingClient.endConnection()
    }

    fun checkConnectionAndRequestSkuDetails(type: String, skus: List<String>) {
        checkConnection()
        val params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build()
        // The response code is ignored, and the callback gets the list as the library gives it,
        // which may be null.
        billingClient.querySkuDetailsAsync(params) { _, skuDetailsList ->
            onSkuDetailsRetrieved(skuDetailsList)
        }
    }

    /**
     * Returns null when the client is still not ready after connecting.
     */
    fun checkConnectionAndShowPurchaseScreen(activity: Activity, skuDetails: SkuDetails): BillingResult? {
        checkConnection()
        // startConnection is asynchronous, so right after checkConnection the client may still not
        // be ready; the method then returns null without launching anything.
        if (!billingClient.isReady) {
            return null
        }
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // This returns only whether the screen launched; the purchase itself arrives later through
        // onPurchasesUpdated.
        return billingClient.launchBillingFlow(activity, params)
    }

    fun checkConnectionAndRequestValidPurchases(type: String) {
        checkConnection()
        // queryPurchases answers synchronously with the purchases of the given type that the
        // client already knows.
        val result = billingClient.queryPurchases(type)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            result.purchasesList?.let(::handOnValidPurchases)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Non-OK codes, such as a user cancel, hand nothing on.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            purchases?.let(::handOnValidPurchases)
        }
    }

    private fun handOnValidPurchases(purchases: List<Purchase>) {
        // PENDING and other non-PURCHASED states are dropped here, as is any purchase whose
        // originalJson fails the signature check against the key.
        purchases.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED
                    && verify(BASE64_PUBLIC_KEY, it.originalJson, it.signature)
        }.forEach(onPurchase)
    }

    /**
     * A connection is started only when the client is not ready, so a ready client is not asked to
     * connect again.
     */
    private fun checkConnection() {
        if (!billingClient.isReady) {
            connect()
        }
    }

    companion object {
        // The app's Base64 Play public key from the Play Console goes here.
        private const val BASE64_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_PUBLIC_KEY"
    }
}
