/*
 * Manages the remove_ads_monthly subscription with Play Billing. It connects on construction and
 * syncs existing subscriptions once setup succeeds, then syncs again on each purchase update. A
 * sync acknowledges paid purchases not yet acknowledged and stores whether any paid one exists as
 * the ADS12 preference, which AdmobManager.isSubscribed reads. productPurchase queries the product
 * and launches the billing flow for its first offer. It shows a toast when billing is not ready or
 * no offer comes back.
 */
package com.lorvidor.utils

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.lorvidor.R
import com.lorvidor.base.AppApplication
import com.android.billingclient.api.Purchase as BillingPurchase

/** The monthly remove-ads subscription through Play Billing; its state is kept as ADS12. */
class Purchase(private val activity: Activity) : PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Declared before the init block so it exists when startConnection runs, since Kotlin runs
     * initializers in order.
     */
    private val client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    init {
        client.startConnection(this)
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return
        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { queryResult, purchases ->
            if (queryResult.responseCode == BillingClient.BillingResponseCode.OK) sync(purchases)
        }
    }

    override fun onBillingServiceDisconnected() {}

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<BillingPurchase>?) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) sync(purchases)
    }

    private fun sync(purchases: List<BillingPurchase>) {
        // Pending purchases are left out, so a subscription still awaiting payment does not turn
        // ads off.
        val paid = purchases.filter { it.purchaseState == BillingPurchase.PurchaseState.PURCHASED }
        paid.filter { !it.isAcknowledged }.forEach {
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()) {}
        }
        // Rewritten on each sync, so ADS12 is false whenever the given list has no paid purchase.
        AppApplication.prefs.edit().putBoolean("ADS12", paid.isNotEmpty()).apply()
    }

    fun productPurchase() {
        if (!client.isReady) return unavailable()
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(MONTHLY).setProductType(BillingClient.ProductType.SUBS).build()
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()) { _, details ->
            val detail = details.firstOrNull()
            // With no product details or no subscription offer, the flow is not launched and the
            // user sees the toast.
            val offer = detail?.subscriptionOfferDetails?.firstOrNull() ?: return@queryProductDetailsAsync unavailable()
            val params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(detail).setOfferToken(offer.offerToken).build()
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
        }
    }

    /**
     * Billing callbacks may arrive off the main thread, so the toast is posted to the UI thread.
     */
    private fun unavailable() = activity.runOnUiThread {
        Toast.makeText(activity, R.string.billing_unavailable, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val MONTHLY = "remove_ads_monthly"
    }
}
