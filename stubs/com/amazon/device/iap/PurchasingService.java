/* Stand-in for the Amazon Appstore IAP PurchasingService: a local store that knows no products and
   no purchases and answers unpaid; each answer reaches the registered listener on the main looper. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingService {
    private static volatile PurchasingListener listener;

    private PurchasingService() { }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /** No product is known: an empty product map. */
    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        answer(l -> l.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL,
                Collections.<String, Product>emptyMap())));
        return id;
    }

    /** No purchase is known, whether or not from the start (reset). */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                Collections.<Receipt>emptyList(), false)));
        return id;
    }

    /** Nothing can be paid here: every purchase fails. */
    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        // The sku is ignored; the real service opens the Appstore purchase flow for it.
        answer(l -> l.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null)));
        return id;
    }

    /** No receipt exists here, so there is nothing to mark fulfilled. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) { }

    private static void answer(Consumer<PurchasingListener> delivery) {
        new Handler(Looper.getMainLooper()).post(() -> {
            PurchasingListener l = listener;
            if (l != null) delivery.accept(l);
        });
    }
}
