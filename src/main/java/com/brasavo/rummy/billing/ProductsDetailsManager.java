/*
 * Mirrors the title, description and price of each SKU into ProductDetails objects so they can be
 * read synchronously. SetSkuDetails registers one shared observer on each SKU's SkuDetails
 * LiveData with observeForever. Every change runs CreateOrUpdate, which finds the entry whose uid
 * equals the SKU or appends a new one. The getters return null for any SKU whose details have not
 * arrived yet.
 */
package com.brasavo.rummy.billing;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
* ProductsDetailsManager keeps the product details of each SKU up to date
* by observing the SkuDetails LiveData
*/

class ProductsDetailsManager {
    static final String TAG = BillingController.TAG;
    private static BillingLogger logger = DefaultBillingLogger.getInstance();

    /**
     * The collection last subscribed to, kept so the same LiveData objects can be unsubscribed
     * later; null before the first SetSkuDetails.
     */
    private Collection<MutableLiveData<SkuDetails>> skuDetailsList;
    /**
     * Holds at most one entry per SKU, since CreateOrUpdate looks an SKU up before adding it;
     * searched linearly.
     */
    private List<ProductDetails> productDetailsList;

    public ProductsDetailsManager() {
        productDetailsList = new ArrayList<>();
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            unsubscribeIfNeeded();
        } finally {
            super.finalize();
        }
    }

    public static void SetLogger(BillingLogger newLogger) {
        logger = newLogger;
    }

    public String getPrice(String SKU) {
        ProductDetails productDetails = getProductDetails(SKU);
        if(productDetails == null) {
            return null;
        }
        return productDetails.getPrice();
    }

    public String getTitle(String SKU) {
        ProductDetails productDetails = getProductDetails(SKU);
        if(productDetails == null) {
            return null;
        }
        return productDetails.getTitle();
    }

    public String getDescription(String SKU) {
        ProductDetails productDetails = getProductDetails(SKU);
        if(productDetails == null) {
            return null;
        }
        return productDetails.getDescription();
    }

    // Catch any updates to skuDetails LiveData
    // If this skuDetails is unknown, then add it to the product data.
    // If it is known, then update all its parameters.
    private final Observer<SkuDetails> skuDetailsObserver = new Observer<SkuDetails>() {
        @Override
        public void onChanged(SkuDetails skuDetails) {
            CreateOrUpdate(skuDetails);
        }
    };

    /**
     * observeForever must run on the main thread, so this must be called there. The observers stay
     * active, with no lifecycle owner, until they are removed.
     */
    public void SetSkuDetails(Collection<MutableLiveData<SkuDetails>> skuDetailsList) {
        logger.debug("Set product SkuDetails");
        // Removing the observer from the previous collection first stops a second call from
        // leaving old LiveData feeding this manager.
        unsubscribeIfNeeded();
        this.skuDetailsList = skuDetailsList;
        for (MutableLiveData<SkuDetails> data: skuDetailsList){
            data.observeForever(skuDetailsObserver);
        }
    }

    private void unsubscribeIfNeeded() {
        if (skuDetailsList == null) {
            return;
        }
        for (MutableLiveData<SkuDetails> data: skuDetailsList) {
            data.removeObserver(skuDetailsObserver);
        }
    }

    private void CreateOrUpdate(SkuDetails skuDetails) {
        ProductDetails productDetails = getProductDetails(skuDetails.getSku());
        if (productDetails == null) {
            productDetails = addNewProductDetails(skuDetails.getSku());
        }
        // Every call copies all three fields, so a later SkuDetails value overwrites title,
        // description and price together.
        UpdateProductDetails( productDetails, skuDetails);
    }

    private void UpdateProductDetails(ProductDetails product, SkuDetails skuDetails) {
        product.setTitle(skuDetails.getTitle());
        product.setDescription(skuDetails.getDescription());
        product.setPrice(skuDetails.getPrice());
        logger.debug("Update product details: " + product);
    }

    private ProductDetails addNewProductDetails(String sku) {
        ProductDetails newProductDetails = new ProductDetails(sku);
        this.productDetailsList.add(newProductDetails);
        return newProductDetails;
    }

    private ProductDetails getProductDetails(String sku) {
        for (ProductDetails details: productDetailsList){
            if ( details.getUid().equals(sku)) {
                return details;
            }
        }
        return null;
    }
}
