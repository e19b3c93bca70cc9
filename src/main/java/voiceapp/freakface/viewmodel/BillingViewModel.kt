package voiceapp.freakface.viewmodel

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import voiceapp.freakface.billing.BillingHelper

/**
 * Serves as a bridge between the BillingClient managed by BillingHelper and the observers of
 * BillingViewModel.
 */
class BillingViewModel(context: Context) : ViewModel() {

    val watermarkRemovalSkuDetails = MutableLiveData<SkuDetails?>(null)
    val watermarkOff = MutableLiveData<Boolean>(false)

    private val billingHelper = BillingHelper(
        context,
        {
            // On connected
            requestWatermarkRemovalSkuDetails()
            requestPurchases()
        },
        {
            // On SKU details retrieved
            skuDetailsList ->
            updateSkuDetails(skuDetailsList)
        },
        {
            // On purchase made
            purchase ->
            disbursePurchase(purchase)
        }
    )

    /**
     * This must stay below the billingHelper property, because initializers and init blocks run in
     * source order.
     */
    init {
        // Establishes connection when this view model is created
        billingHelper.connect()
    }

    override fun onCleared() {
        super.onCleared()
        // Break down connection when this view model is destroyed
        billingHelper.disconnect()
    }

    fun requestWatermarkRemovalSkuDetails() {
        // This SKU string must match the one checked in disbursePurchase.
        val skuList = listOf("watermark_off")
        billingHelper.checkConnectionAndRequestSkuDetails("inapp", skuList)
    }

    fun showPurchaseScreen(
        activity: Activity,
        skuDetails: SkuDetails,
        failListener: () -> Unit
    ) {
        val responseCode = billingHelper.checkConnectionAndShowPurchaseScreen(activity, skuDetails)
            ?.responseCode
        // A null result from the helper also differs from 0, which is the Play Billing OK code, so
        // failListener runs whenever there is no result.
        if (responseCode != 0) {
            // Something has gone wrong
            failListener()
        }
    }

    fun requestPurchases() {
        billingHelper.checkConnectionAndRequestValidPurchases("inapp")
    }

    /**
     * Adds the downloaded SKU details to the LiveData so observers can know about details to prices
     */
    private fun updateSkuDetails(skuDetailsList: List<SkuDetails>?) {
        // A null or empty list keeps the previous details, which stay null until the first
        // non-empty result.
        if (skuDetailsList?.isNotEmpty() == true) {
            // Note that only the first item is relevant as long as we only have one item to describe
            watermarkRemovalSkuDetails.value = skuDetailsList[0]
        }
    }

    /**
     * This will enact the user's purchase by setting some LiveData to true for listeners
     */
    private fun disbursePurchase(purchase: Purchase) {
        val value = purchase.sku
        // Unknown SKUs are ignored, and nothing here resets watermarkOff to false.
        when (value) {
            "watermark_off" -> watermarkOff.value = true
            else -> return
        }
    }

    /**
     * Creates BillingViewModel instances with the given context.
     */
    class BillingViewModelFactory(
        private val context: Context
    ) : ViewModelProvider.NewInstanceFactory() {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so this factory always builds a BillingViewModel, and the
            // unchecked cast fails for any other requested class.
            return BillingViewModel(context) as T
        }
    }
}
