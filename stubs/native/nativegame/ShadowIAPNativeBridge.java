// Native game stand-in: answers com.brasavo.rummy.iap.IAPNativeBridge's native methods; exceptions
// are recorded by their message, and the fetched products are kept for the game to buy.
package nativegame;

import com.brasavo.rummy.iap.IAP;
import com.brasavo.rummy.iap.IAPNativeBridge;
import com.brasavo.rummy.iap.IAPProduct;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.stream.Collectors;

@Implements(IAPNativeBridge.class)
public class ShadowIAPNativeBridge {
    private static String text(Exception e) { return e == null ? "null" : e.getMessage(); }

    @Implementation
    protected void onConnectionStateChanged(long iapPtr, boolean connected) {
        NativeGame.record("IAPNativeBridge.onConnectionStateChanged(" + iapPtr + ", " + connected + ")");
    }

    @Implementation
    protected void onProductsFetchingResponse(long iapPtr, long requestId, List<IAPProduct> products, IAP.Exception e) {
        NativeGame.products = products;
        String ids = products == null ? "null" : products.stream().map(IAPProduct::getProductId).collect(Collectors.toList()).toString();
        NativeGame.record("IAPNativeBridge.onProductsFetchingResponse(" + iapPtr + ", " + requestId + ", " + ids + ", " + text(e) + ")");
    }

    @Implementation
    protected void onPurchase(long iapPtr, long requestId, int result, IAP.Exception e) {
        NativeGame.record("IAPNativeBridge.onPurchase(" + iapPtr + ", " + requestId + ", " + result + ", " + text(e) + ")");
    }

    @Implementation
    protected void onSubscriptionStatusResponse(long iapPtr, long requestId, boolean status, IAP.Exception e) {
        NativeGame.record("IAPNativeBridge.onSubscriptionStatusResponse(" + iapPtr + ", " + requestId + ", " + status + ", " + text(e) + ")");
    }

    @Implementation
    protected void onHandleExternalPurchasesFinished(long iapPtr) {
        NativeGame.record("IAPNativeBridge.onHandleExternalPurchasesFinished(" + iapPtr + ")");
    }
}
