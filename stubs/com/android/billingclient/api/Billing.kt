/*
 * Stand-in for the Google Play Billing Library (com.android.billingclient.api), which no registry
 * here serves: only the members this app calls, and no store behind them. The connection is set
 * up at once; each product asked for has its details; a purchase flow buys nothing of its own:
 * it ends with the purchases of testPurchases, which only a test adds to, or as cancelled by the
 * user when there are none.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?)
}

class SkuDetails(val sku: String)

class Purchase(val sku: String) {
    class PurchasesResult(val purchasesList: List<Purchase>)
}

class SkuDetailsParams private constructor(val skusList: List<String>) {
    class Builder {
        private var skusList: List<String> = emptyList()
        fun setSkusList(skusList: List<String>) = apply { this.skusList = skusList }
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skusList)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {
    class Builder {
        private var skuDetails: SkuDetails? = null
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(skuDetails!!)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    fun startConnection(listener: BillingClientStateListener) {
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(BillingResponse.OK, params.skusList.map { SkuDetails(it) }.toMutableList())
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams?): Int {
        val sku = params!!.skuDetails.sku
        val bought = testPurchases.filter { it.sku == sku }
        if (bought.isEmpty()) listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
        else listener.onPurchasesUpdated(BillingResponse.OK, bought.toMutableList())
        return BillingResponse.OK
    }

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(testPurchases.toList())

    companion object {
        /** The purchases the store holds: empty unless a test adds one. */
        val testPurchases = ArrayList<Purchase>()

        fun newBuilder(context: Context) = Builder(context)
    }
}
