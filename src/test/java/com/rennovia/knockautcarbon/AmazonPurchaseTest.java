package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.zallelix.xcahost.module.inapppurchase.kindle.XCKindleInAppPurchaseHandler;
import com.zallelix.xcahost.os.OS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Date;

public class AmazonPurchaseTest extends BridgeTestBase {
    /**
     * The market in force before this test, put back in restoreMarket because OS.market is static
     * and every later test would otherwise see Amazon.
     */
    private OS.AppMarket market;

    /** The market must be Amazon before the activity starts; it is set here, inside the test's sandbox. */
    @Before
    @Override
    public void startActivity() {
        market = OS.market;
        // Set before super.startActivity(), so MainActivity starts with Amazon already chosen.
        OS.market = OS.AppMarket.Amazon;
        super.startActivity();
    }

    @After
    public void restoreMarket() {
        OS.market = market;
    }

    @Test
    public void storeKnowsNoProductsAndPurchaseFails() throws Exception {
        // With no listener of the test's own, the store knows no products, so the list is empty
        // and the purchase answers FAILED.
        assertEquals(0, callJson("INAPPPURCHASE", "getProductsInfo", "{}").getJSONObject("value").length());
        assertEquals("FAILED", callJson("INAPPPURCHASE", "buyProduct",
                "{\"productID\":\"android.test.purchased\"}").getString("error"));
    }

    @Test
    public void paidPurchaseIsRecordedUntilRestoreReplacesIt() throws Exception {
        final XCKindleInAppPurchaseHandler handler = XCKindleInAppPurchaseHandler.getInstance();
        // The test's own store answer: this purchase is paid.
        PurchasingService.registerListener(activity, new PurchasingListener() {
            public void onUserDataResponse(UserDataResponse response) { }
            public void onProductDataResponse(ProductDataResponse response) { }
            public void onPurchaseResponse(PurchaseResponse response) {
                // Keeps the store's request id but swaps in a successful receipt for the product
                // asked for.
                handler.onPurchaseResponse(new PurchaseResponse(response.getRequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL,
                        new Receipt("r1", "android.test.purchased", ProductType.ENTITLED, new Date())));
            }
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                // Restore answers pass through unchanged, so they hold only what the store itself
                // knows.
                handler.onPurchaseUpdatesResponse(response);
            }
        });
        assertEquals("android.test.purchased", callJson("INAPPPURCHASE", "buyProduct",
                "{\"productID\":\"android.test.purchased\"}").getString("value"));
        assertEquals("[\"android.test.purchased\"]",
                callJson("INAPPPURCHASE", "getPurchasedProducts", "{}").getJSONArray("value").toString());

        // Sent without waiting, so isRestoring can be asked while the restore is still running.
        int restore = send("INAPPPURCHASE", "restorePurchasedProducts", "{}");
        assertEquals("true", callJson("INAPPPURCHASE", "isRestoring", "{}").getString("restoring"));
        // Up to 10 s for the final "finish" answer; only after it is isRestoring false again.
        assertEquals("finish", new JSONObject(reply(restore, 10000)).getString("value"));
        assertEquals("false", callJson("INAPPPURCHASE", "isRestoring", "{}").getString("restoring"));
        // The store knows no purchase, so the restored list is empty.
        assertEquals(0, callJson("INAPPPURCHASE", "getPurchasedProducts", "{}").getJSONArray("value").length());
    }
}
