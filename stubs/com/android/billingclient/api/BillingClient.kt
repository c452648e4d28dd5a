// Stand-in for the Play Billing library (not served by any reachable registry): answers unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    var isReady = false
        private set

    /**
     * This stub reports OK at once, inside the call; the real client binds to the Play service and
     * calls back later.
     */
    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(ok())
    }

    fun endConnection() {
        isReady = false
    }

    /**
     * Prices come from the fixed CATALOGUE here, so any sku other than remove_ads is dropped; the
     * real client asks Play.
     */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(ok(), params.skus.mapNotNull { sku -> CATALOGUE[sku]?.let { SkuDetails(sku, it) } })
    }

    /**
     * The sku type is ignored here; every test purchase is returned, whereas the real client
     * filters by type.
     */
    fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(ok(), testPurchases.toList())
    }

    // The flow "opens" and the user cancels it.
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        listener?.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "Canceled"), null)
        return ok()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // Only matching entries in testPurchases are marked here; the real client sends the
        // acknowledgement to Play.
        testPurchases.filter { it.purchaseToken == params.purchaseToken }.forEach { it.isAcknowledged = true }
        listener.onAcknowledgePurchaseResponse(ok())
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases() = this

        fun build() = BillingClient(listener).also { last = it }
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object SkuType {
        const val INAPP = "inapp"
    }

    companion object {
        private val CATALOGUE = mapOf("remove_ads" to "€1.99")
        private var last: BillingClient? = null

        // Test hook: owned purchases, empty by default; never touched by the main code.
        var testPurchases: MutableList<Purchase> = mutableListOf()

        // Test hook: records the purchase as owned and reports it as OK to the last built client.
        fun deliverTestPurchase(purchase: Purchase) {
            testPurchases.add(purchase)
            last?.listener?.onPurchasesUpdated(ok(), listOf(purchase))
        }

        fun newBuilder(context: Context) = Builder()

        private fun ok() = BillingResult(BillingResponseCode.OK, "")
    }
}

class BillingResult(val responseCode: Int, val debugMessage: String)

class SkuDetails(val sku: String, val price: String)

class Purchase(val skus: List<String>, val purchaseToken: String, val purchaseState: Int, var isAcknowledged: Boolean) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class SkuDetailsParams private constructor(val skus: List<String>) {
    class Builder {
        private var skus = listOf<String>()

        fun setSkusList(skus: List<String>) = apply { this.skus = skus }

        fun setType(type: String) = this

        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder {
        private var token = ""

        fun setPurchaseToken(token: String) = apply { this.token = token }

        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails?) {
    class Builder {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }

        fun build() = BillingFlowParams(skuDetails)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, list: List<SkuDetails>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, list: List<Purchase>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
