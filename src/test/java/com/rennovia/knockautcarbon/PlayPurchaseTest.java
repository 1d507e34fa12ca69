/*
 * Tests the INAPPPURCHASE module with a fake Play billing service bound through the shadow
 * application. Before binding, calls answer that the service is not set. Once bound,
 * getProductsInfo answers a map keyed by product id. buyProduct launches the store's buy intent,
 * and the test answers it through onActivityResult with crafted purchase data. The purchase then
 * stays listed by getUndeliveredPurchase until purchaseDelivered is called with its order id. A
 * purchase whose signature fails to verify is refused and is not listed.
 */
package com.rennovia.knockautcarbon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

public class PlayPurchaseTest extends BridgeTestBase {

    /** A Play store that knows every asked product and lets the buy screen decide; nothing is owned. */
    private final IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
        // A response code of 0 means the store reports billing as supported.
        public int isBillingSupported(int v, String pkg, String type) { return 0; }
        // The answer echoes each asked id with the title "Test " plus the id and a fixed price, so
        // the test can see which ids the module asked for.
        public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) {
            ArrayList<String> details = new ArrayList<String>();
            for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + id + "\",\"title\":\"Test " + id + "\",\"price\":\"0.99 EUR\",\"description\":\"d\"}");
            }
            Bundle b = answer();
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }
        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
            Bundle b = answer();
            // The buy intent's action "buy " plus the product id lets buy() check which product's
            // screen was started.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent("buy " + sku), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
        public Bundle getBuyIntentExtraParams(int v, String pkg, String sku, String type, String payload, Bundle extra) { return null; }
        public Bundle getPurchases(int v, String pkg, String type, String token) { return null; }
        public int consumePurchase(int v, String pkg, String token) { return 0; }
        private Bundle answer() {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            return b;
        }
    };

    @Test
    public void withoutBillingServiceAnswersNotSet() throws Exception {
        assertEquals("in app purchase service is not set",
                callJson("INAPPPURCHASE", "getProductsInfo", "{}").getString("error"));
    }

    @Test
    public void productsInfoAnswersCatalogueFromStore() throws Exception {
        bindStore();
        JSONObject products = callJson("INAPPPURCHASE", "getProductsInfo", "{}").getJSONObject("value");
        // Since the store echoes every asked id, one entry shows the module asked for a single
        // product.
        assertEquals(1, products.length());
        JSONObject product = products.getJSONObject("android.test.purchased");
        assertEquals("Test android.test.purchased", product.getString("title"));
        assertEquals("0.99 EUR", product.getString("price"));
    }

    @Test
    public void boughtTestProductIsUndeliveredUntilDelivered() throws Exception {
        bindStore();
        // The test product is accepted with an empty signature, and the reply's value is the
        // product id.
        assertEquals("android.test.purchased", buy("android.test.purchased", "").getString("value"));
        JSONArray undelivered = callJson("INAPPPURCHASE", "getUndeliveredPurchase", "{}").getJSONArray("value");
        assertEquals(1, undelivered.length());
        // The order id is "o-" plus the product id, as buy() builds it.
        assertEquals("o-android.test.purchased", undelivered.getJSONObject(0).getString("orderId"));
        assertEquals("success", callJson("INAPPPURCHASE", "purchaseDelivered",
                "{\"orderId\":\"o-android.test.purchased\"}").getString("value"));
        assertEquals(0, callJson("INAPPPURCHASE", "getUndeliveredPurchase", "{}").getJSONArray("value").length());
    }

    @Test
    public void purchaseWithUnverifiableSignatureIsRefused() throws Exception {
        bindStore();
        // A non-empty signature that does not verify makes the module answer "signature verify
        // failed".
        assertEquals("signature verify failed", buy("full_version", "c2lnbmF0dXJl").getString("error"));
        assertEquals(0, callJson("INAPPPURCHASE", "getUndeliveredPurchase", "{}").getJSONArray("value").length());
    }

    private void bindStore() {
        // Idling lets the activity's pending bind request be recorded; the first recorded
        // connection is then handed the fake store as if the Play service had connected.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.getApplication()).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Buys productId and answers the buy screen with purchase data (and a signature); returns the reply. */
    private JSONObject buy(String productId, String signature) throws Exception {
        // Starts the purchase, reads back the IntentSender request the activity made, checks that
        // its pending intent is this product's buy screen, then feeds a result with the same
        // request code back to the activity.
        int id = send("INAPPPURCHASE", "buyProduct", "{\"productID\":\"" + productId + "\"}");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        PendingIntent started = ((RoboIntentSender) request.intentSender).getPendingIntent();
        assertEquals("buy " + productId, shadowOf(started).getSavedIntent().getAction());
        // The purchase data carries order id "o-" plus the product id, an empty developer payload,
        // token "t" and purchase time 1.
        Intent data = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o-" + productId + "\",\"productId\":\"" + productId
                        + "\",\"developerPayload\":\"\",\"purchaseToken\":\"t\",\"purchaseTime\":1}")
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, data);
        return new JSONObject(reply(id, 10000));
    }
}
