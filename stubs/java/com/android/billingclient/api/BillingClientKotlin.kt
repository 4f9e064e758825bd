// Stand-in for Play Billing's Kotlin extensions (a billing service, not rebuilt here): they answer
// from the stand-in store in BillingClient.
package com.android.billingclient.api

data class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

data class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

private fun BillingClient.disconnected() = if (isReady) null else result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)

/**
 * Only subscription purchases come back; other product types give an empty list, unlike Play
 * Billing.
 */
suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    PurchasesResult(disconnected() ?: result(BillingClient.BillingResponseCode.OK),
        if (isReady && params.productType == BillingClient.ProductType.SUBS) BillingClient.purchases.toList() else emptyList())

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
    disconnected()?.let { return ProductDetailsResult(it, null) }
    val ids = params.products.filter { it.productType == BillingClient.ProductType.SUBS }.map { it.productId }
    return ProductDetailsResult(result(BillingClient.BillingResponseCode.OK), BillingClient.products.filter { it.productId in ids })
}

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult {
    disconnected()?.let { return it }
    val index = BillingClient.purchases.indexOfFirst { it.purchaseToken == params.purchaseToken }
    if (index < 0) return result(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
    BillingClient.purchases[index] = BillingClient.purchases[index].acknowledged()
    return result(BillingClient.BillingResponseCode.OK)
}
