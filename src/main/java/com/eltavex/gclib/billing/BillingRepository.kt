/*
 * Keeps one Google Play Billing connection and publishes the remove_ads product's details and
 * ownership as LiveData. getInstance builds the single client, and initialize connects it (or
 * reuses a ready one) before querying product details and owned purchases. New purchases from
 * purchase() and owned purchases read by queryPurchases both pass through purchaseUpdateListener
 * into handlePurchase, which acknowledges first and then flags the SKU. purchase needs SkuDetails,
 * which this class only gets after initialize has connected and querySkuDetails has returned.
 */
package com.eltavex.gclib.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

class BillingRepository private constructor(application: Application){

    // In-App SKUs
    private object Skus{
        const val REMOVE_ADS = "remove_ads"

        /**
         * Every SKU here is queried, but only SKUs with a branch in handleSkuDetails and
         * setPurchased reach LiveData; any other SKU is ignored.
         */
        val IN_APP_SKUS = listOf(
            REMOVE_ADS
        )
    }

    // Live data for remove ads in-app
    val removeAdsSkuDetails = MutableLiveData<SkuDetails>(null)
    /**
     * Starts false and is only ever posted true; nothing in this class sets it back to false.
     */
    val removeAdsPurchased = MutableLiveData(false)
    // Handles purchase results
    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // Both launchBillingFlow results and the owned list replayed by queryPurchases
                // arrive here; a null list does nothing.
                purchases?.forEach { purchase ->
                    handlePurchase(purchase)
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // The item is already owned, so the owned list is re-read and fed back through
                // this listener as OK, which sets the flags.
                queryPurchases()
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                initialize()
            }
            else -> {
                Log.e(LOG_TAG, billingResult.debugMessage)
            }
        }

    }
    // BillingClient for interacting with billing server
    private var billingClient: BillingClient

    init {
        billingClient = BillingClient.newBuilder(application)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()
    }

    // Setup
    fun initialize(){
        // A ready client skips startConnection and queries at once, so calling initialize again
        // refreshes details and purchases.
        if(billingClient.isReady){
            querySkuDetails()
            queryPurchases()
        } else{
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    when (billingResult.responseCode) {
                        BillingClient.BillingResponseCode.OK -> {
                            querySkuDetails()
                            queryPurchases()
                        }
                        else -> {
                            Log.e(LOG_TAG, billingResult.debugMessage)
                        }
                    }
                }
                override fun onBillingServiceDisconnected() {
                    // Retries through initialize, which starts a new connection because the client
                    // is no longer ready.
                    initialize()
                }
            })
        }
    }
    fun close(){
        billingClient.endConnection()
    }

    // For starting purchase flow with user
    fun purchase(activity: Activity, skuDetails: SkuDetails){
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // The outcome is not returned here; it arrives later in purchaseUpdateListener.
        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    // Queries details of in-app products
    private fun querySkuDetails(){
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(Skus.IN_APP_SKUS)
            .setType(BillingClient.SkuType.INAPP)
            .build()
        billingClient.querySkuDetailsAsync(skuDetailsParams){ billingResult, skuDetailsList ->
            when(billingResult.responseCode){
                BillingClient.BillingResponseCode.OK -> {
                    skuDetailsList?.forEach { skuDetails ->
                        handleSkuDetails(skuDetails)
                    }
                }
                else -> Log.e(LOG_TAG, billingResult.debugMessage)
            }
        }
    }
    // Queries the user's current in-app purchases
    private fun queryPurchases(){
        // On OK the owned INAPP purchases are replayed into purchaseUpdateListener, so they take
        // the same acknowledge-and-flag path as new purchases.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchasesList ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    purchaseUpdateListener.onPurchasesUpdated(
                        billingResult,
                        purchasesList
                    )
                }
                else -> Log.e(LOG_TAG, billingResult.debugMessage)
            }
        }
    }
    private fun handleSkuDetails(skuDetails: SkuDetails){
        when(skuDetails.sku){
            Skus.REMOVE_ADS -> {
                // postValue may be called from any thread, unlike setValue.
                removeAdsSkuDetails.postValue(skuDetails)
            }
        }
    }
    private fun handlePurchase(purchase: Purchase){
        // Only PURCHASED counts; PENDING and other states change nothing here.
        when(purchase.purchaseState){
            Purchase.PurchaseState.PURCHASED -> {
                // The purchase is flagged only once acknowledgement returns OK. If acknowledgement
                // fails, the purchase stays unacknowledged, and the next queryPurchases tries
                // again.
                if(!purchase.isAcknowledged){
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams){
                        when(it.responseCode){
                            BillingClient.BillingResponseCode.OK -> {
                                purchase.skus.forEach { skuId ->
                                    setPurchased(skuId)
                                }
                            }
                            else -> Log.e(LOG_TAG, it.debugMessage)
                        }
                    }
                } else{
                    purchase.skus.forEach { skuId ->
                        setPurchased(skuId)
                    }
                }
            }
        }
    }
    private fun setPurchased(skuId: String){
        when(skuId){
            Skus.REMOVE_ADS -> {
                removeAdsPurchased.postValue(true)
            }
        }
    }

    companion object{
        private const val LOG_TAG = "BillingRepository"
        @Volatile
        private var instance: BillingRepository? = null

        fun getInstance(application: Application): BillingRepository {
            // Double-checked locking: the volatile read skips the lock once the instance is set,
            // and the second check inside synchronized stops two threads from each building a
            // client.
            return instance
                ?: synchronized(this){
                    instance
                        ?: BillingRepository(
                            application
                        ).also { instance = it }
                }
        }
    }

}
