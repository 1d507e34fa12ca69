/*
 * Connects a script layer's in-app purchase calls to PurchasingService and replies to it through
 * ModuleCallback.callJsFunc, addressing each reply by the integer callback index the caller passed
 * in. Host code calls init, then bind, then routes each call through callHostFunc, which picks a
 * public method by name. Those methods add the caller's index to a waiting list or request map and
 * start a service request only when none is already pending. The PurchasingListener methods then
 * answer every waiting index and empty the queue. Owned non-consumable SKUs are kept as a JSON
 * array in default shared preferences, and consumable receipts awaiting delivery are kept as a
 * JSON array in the bound activity's private preferences.
 */
package com.zallelix.xcahost.module.inapppurchase.kindle;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XCKindleInAppPurchaseHandler implements Module, PurchasingListener {
    /**
     * Key in default shared preferences holding the JSON array of owned SKU strings. If the key is
     * absent, getPurchasedProducts returns null; clearPurchasedProducts sets it to "[]" rather
     * than removing it.
     */
    private static final String KEY_PURCHASED_PRODUCTS = "iap_pp";

    /**
     * Held weakly, so callback.get() returns null once the owner is collected; every reply in this
     * class goes through callback.get().
     */
    private WeakReference<ModuleCallback> callback;
    /**
     * Indexes waiting for the pending product-data result. A non-empty list means a getProductData
     * request is already in flight, so later callers only join the list.
     */
    private List<Integer> productInfoCallback;
    /**
     * Indexes waiting for a non-restore purchase-updates result; the same non-empty-means-pending
     * rule as productInfoCallback applies.
     */
    private List<Integer> purchasedProductsCallback;
    /**
     * Indexes waiting for the restore result. isRestoring() reports true exactly while this list
     * is non-empty, and onPurchaseUpdatesResponse empties it.
     */
    private List<Integer> restoreCallback;
    /**
     * Keyed by the string form of the RequestId returned from PurchasingService.purchase; the
     * value pairs the requested product id with the index that must receive the reply.
     */
    private Map<String, Pair<String, Integer>> buyProductCallback;

    /**
     * The first bound activity; both preference stores and all listener-side storage use it.
     */
    private Activity mContext;

    /**
     * Set by init; getInstance throws until then.
     */
    private static XCKindleInAppPurchaseHandler instance;

    /**
     * All queues start empty, so a new instance reports no restore and no pending requests.
     */
    private XCKindleInAppPurchaseHandler(ModuleCallback callback) {
        this.callback = new WeakReference<ModuleCallback>(callback);
        this.productInfoCallback = new ArrayList<Integer>(0);
        this.restoreCallback = new ArrayList<Integer>(0);
        this.purchasedProductsCallback = new ArrayList<Integer>(0);
        this.buyProductCallback = new HashMap<String, Pair<String, Integer>>(0);
    }

    /**
     * Throws a NullPointerException with a message instead of returning null when init has not
     * run.
     */
    public static XCKindleInAppPurchaseHandler getInstance() {
        if (instance == null) {
            throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
        }
        return instance;
    }

    /**
     * Each call replaces the singleton with a new instance that has empty queues and no bound
     * activity, so bind must be called again.
     */
    public static XCKindleInAppPurchaseHandler init(ModuleCallback callback) {
        instance = new XCKindleInAppPurchaseHandler(callback);
        return instance;
    }

    /**
     * Only the first call takes effect; later activities are ignored and mContext keeps the first
     * one.
     */
    public void bind(Activity activity) {
        if (mContext == null) {
            mContext = activity;
        }
    }

    @Override
    public void callHostFunc(final Activity activity, String funcName, String params, int callbackIndex) throws Exception {
        // funcName must exactly match a method declared in this class that takes (Activity,
        // String, int); otherwise getDeclaredMethod throws NoSuchMethodException. Exceptions
        // thrown by the target arrive wrapped in InvocationTargetException.
        Method method = this.getClass().getDeclaredMethod(funcName, Activity.class, String.class, int.class);
        method.invoke(this, activity, params, callbackIndex);
    }

    public void getProductsInfo(final Activity activity, String params, int callbackIndex) throws Exception {
        boolean isRefreshing = false;

        // The size check and the insert share one lock, so only the first caller in a batch starts
        // a request. For example, if index 3 arrives and then index 5 arrives before the response,
        // 3 sees an empty list and requests data, 5 sees size 1 and just waits, and both get the
        // same reply.
        synchronized (productInfoCallback) {
            isRefreshing = productInfoCallback.size() > 0;
            if (!productInfoCallback.contains(callbackIndex)) {
                productInfoCallback.add(callbackIndex);
            }
        }

        if (isRefreshing == false) {
            ArrayList<String> productIDs = getProductIDs(activity);
            ArrayList<String> consumableIDs = getConsumableProductIDs(activity);

            // Merging into a set drops ids that appear in both plist files, so each SKU is
            // requested once.
            Set<String> set = new HashSet<String>(productIDs);
            set.addAll(consumableIDs);
            PurchasingService.getProductData(set);
        }
    }

    public void getPurchasedProducts(final Activity activity, String params, int callbackIndex) throws Exception {
        // Rejected with {"error":"restoring"} while a restore is pending, and the index is not
        // queued.
        if (isRestoring()) {
            JSONObject object = new JSONObject();
            object.put("error", "restoring");
            callback.get().callJsFunc(callbackIndex, object.toString());
            return;
        }

        boolean isRefreshing = false;

        synchronized (purchasedProductsCallback) {
            isRefreshing = purchasedProductsCallback.size() > 0;
            if (!purchasedProductsCallback.contains(callbackIndex)) {
                purchasedProductsCallback.add(callbackIndex);
            }
        }

        if (isRefreshing == false) {
            // Passes false here; restorePurchasedProducts passes true. onPurchaseUpdatesResponse
            // repeats the request with isRestoring() while more pages remain.
            PurchasingService.getPurchaseUpdates(false);
        }
    }

    public void buyProduct(final Activity activity, String params, int callbackIndex) throws Exception {

        if (isRestoring()) {
            JSONObject object = new JSONObject();
            object.put("error", "restoring");
            callback.get().callJsFunc(callbackIndex, object.toString());
            return;
        }

        // Malformed params throw JSONException, which propagates out through callHostFunc with no
        // reply sent.
        JSONObject object = new JSONObject(params);

        if (object.has("productID")) {
            String productID = object.getString("productID");

            // The index is stored under the request id returned here; onPurchaseResponse looks it
            // up by the same id.
            RequestId requestId = PurchasingService.purchase(productID);
            synchronized (buyProductCallback) {
                Pair<String, Integer> pair = new Pair<String, Integer>(productID, callbackIndex);
                buyProductCallback.put(requestId.toString(), pair);
            }
        } else {
            JSONObject errorObject = new JSONObject();
            errorObject.put("error", "product id missing");
            callback.get().callJsFunc(callbackIndex, errorObject.toString());
        }
    }

    public void restorePurchasedProducts(final Activity activity, String params, int callbackIndex) throws Exception {
        // Sampled before this index is added, so only the call that finds the list empty clears
        // the stored list and starts the request; later callers just join.
        boolean isRestoring = isRestoring();

        synchronized (restoreCallback) {
            if (!restoreCallback.contains(callbackIndex)) {
                restoreCallback.add(callbackIndex);
            }
        }

        if (isRestoring == false) {
            // Resets the SKU list to "[]" so the restore rebuilds it entirely from the returned
            // receipts. It uses mContext, not the activity argument.
            clearPurchasedProducts(mContext);
            PurchasingService.getPurchaseUpdates(true);
        }
    }

    public void isRestoring(final Activity activity, String params, int callbackIndex) throws Exception {
        boolean isRestoring = isRestoring();

        // During a restore the index is also queued, so it receives this immediate answer and,
        // later, the finish or error reply.
        if (isRestoring) {
            synchronized (restoreCallback) {
                if (!restoreCallback.contains(callbackIndex)) {
                    restoreCallback.add(callbackIndex);
                }
            }
        }

        JSONObject object = new JSONObject();
        // The flag is sent as the string "true" or "false", not as a JSON boolean.
        object.put("restoring", String.valueOf(isRestoring));
        callback.get().callJsFunc(callbackIndex, object.toString());
    }

    public void purchasedOnce(final Activity activity, String params, int callbackIndex) throws Exception {
        JSONArray array = getPurchasedProducts(mContext);

        JSONObject object = new JSONObject();
        // Reports "true" whenever the key exists and parses, including an empty "[]". For example,
        // after restorePurchasedProducts clears the list with no receipts, this still answers
        // "true".
        object.put("value", array == null ? "false" : "true");
        callback.get().callJsFunc(callbackIndex, object.toString());
    }

    public void getUndeliveredPurchase(final Activity activity, String params, int callbackIndex) throws Exception {
        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }

        // getPreferences is scoped to the bound activity, a separate store from the default
        // preferences that hold the SKU list.
        SharedPreferences sharedPreferences = mContext.getPreferences(Context.MODE_PRIVATE);
        String preds = sharedPreferences.getString("undeliveredpurchase", "[]");

        JSONArray array = new JSONArray(preds);

        JSONObject obj = new JSONObject();
        // The stored array is embedded as a JSON array, not as a string, e.g.
        // {"value":[{"productId":...}]}.
        obj.put("value", array);

        callback.get().callJsFunc(callbackIndex, obj.toString());
    }

    public void purchaseDelivered(final Activity activity, String params, int callbackIndex) throws Exception {
        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }

        JSONObject object = new JSONObject(params);

        if (object.has("orderId")) {
            String orderId = object.getString("orderId");

            SharedPreferences sharedPreferences = mContext.getPreferences(Context.MODE_PRIVATE);

            String preds = sharedPreferences.getString("undeliveredpurchase", "[]");
            JSONArray array = new JSONArray(preds);
            JSONArray delivered = new JSONArray();


            // Builds a new array that keeps every entry without an orderId and every entry whose
            // orderId differs from the request, compared case-insensitively. An unknown orderId
            // leaves the list unchanged, and the reply is still "success".
            for (int i = 0; i < array.length(); i++) {
                JSONObject pdObject = array.getJSONObject(i);

                if (pdObject.has("orderId")) {
                    String oId = pdObject.getString("orderId");
                    if (oId == null || oId.equalsIgnoreCase(orderId) == false) {
                        delivered.put(pdObject);
                    }
                } else {
                    delivered.put(pdObject);
                }
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("undeliveredpurchase", delivered.toString());
            editor.commit();

            JSONObject resultObject = new JSONObject();
            resultObject.put("value", "success");
            callback.get().callJsFunc(callbackIndex, resultObject.toString());
        } else {
            JSONObject errorObject = new JSONObject();
            errorObject.put("error", "has no order id");
            callback.get().callJsFunc(callbackIndex, errorObject.toString());
        }
    }

    // Private Functions

    private ArrayList<String> getProductIDs(Activity activity) {
        // Collects the text of every <string> element in the ProductIDs.plist asset. Any open or
        // parse failure is printed, and whatever was collected up to that point is returned, which
        // may be an empty list.
        InputStream inputStream = null;
        ArrayList<String> productIDs = new ArrayList<String>(0);
        try {
            inputStream = activity.getAssets().open("ProductIDs.plist");
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            // True only between a <string> start and end tag, so text inside other elements (such
            // as keys) and whitespace between tags are skipped. Text is added as-is, without
            // trimming.
            boolean isStringStart = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("string")) {
                        isStringStart = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (isStringStart) {
                        productIDs.add(parser.getText());
                    }
                }

                // Checked after the start/text branch on the same event; clearing the flag at
                // </string> stops the text after the element from being counted.
                if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("string")) {
                        isStringStart = false;
                    }
                }

                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return productIDs;
    }

    private ArrayList<String> getConsumableProductIDs(Activity activity) {
        // Parses the ConsumableProductIDs.plist asset the same way; these ids only widen the
        // product-data request, while consumable handling at purchase time comes from the
        // receipt's product type.
        InputStream inputStream = null;
        ArrayList<String> productIDs = new ArrayList<String>(0);
        try {
            inputStream = activity.getAssets().open("ConsumableProductIDs.plist");
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            boolean isStringStart = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("string")) {
                        isStringStart = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (isStringStart) {
                        productIDs.add(parser.getText());
                    }
                }

                if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("string")) {
                        isStringStart = false;
                    }
                }

                eventType = parser.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return productIDs;
    }

    private boolean isRestoring() {
        // Restore state is derived from the queue rather than a separate flag; the same lock
        // protects it.
        synchronized (restoreCallback) {
            return restoreCallback.size() > 0;
        }
    }

    private void clearPurchasedProducts(Context context) {
        // Writes "[]" instead of removing the key, which affects purchasedOnce as noted there.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KEY_PURCHASED_PRODUCTS, "[]");
        editor.commit();
    }

    private void addPurchasedProduct(Context context, Receipt receipt) {
        // CONSUMABLE receipts go to the undelivered queue; every other product type is recorded in
        // the SKU list.
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                addConsumablePurchasedProduct(context, receipt);
                break;
            default:
                addUnconsumablePurchasedProduct(context, receipt);
                break;
        }
    }

    private void addConsumablePurchasedProduct(Context context, Receipt receipt) {
        // Fulfillment is reported to the service before the mContext check and before the receipt
        // is written to the undelivered queue; the script side later removes the entry with
        // purchaseDelivered.
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }

        try {
            String pId = receipt.getSku();
            String oId = receipt.getReceiptId();
            long date = receipt.getPurchaseDate().getTime();

            SharedPreferences sharedPreferences = mContext.getPreferences(Context.MODE_PRIVATE);

            String preds = sharedPreferences.getString("undeliveredpurchase", "[]");
            JSONArray array = new JSONArray(preds);
            // Receipt ids are compared case-insensitively against stored orderIds, so a receipt
            // seen twice is queued only once.
            boolean contain = false;

            for (int i = 0; i < array.length(); i++) {
                JSONObject pdObject = array.getJSONObject(i);

                if (pdObject.has("orderId")) {
                    String orderId = pdObject.getString("orderId");
                    if (orderId != null && orderId.equalsIgnoreCase(oId)) {
                        contain = true;
                        break;
                    }
                }
            }

            if (contain == false) {
                // Entry shape read by getUndeliveredPurchase and matched by purchaseDelivered:
                // productId is the SKU, orderId is the receipt id, and purchaseDate is epoch
                // milliseconds.
                JSONObject object = new JSONObject();
                object.put("productId", pId);
                object.put("orderId", oId);
                object.put("purchaseDate", date);
                object.put("clientType", "kindle");

                array.put(object);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("undeliveredpurchase", array.toString());
                editor.commit();
            }
        } catch (JSONException e) {
            Log.w("Mediola In-app-purchase", "consume purchase error", e);
        }
    }

    private void addUnconsumablePurchasedProduct(Context context, Receipt receipt) {
        // Merges one SKU into the stored list, treating a missing or unparseable value as empty.
        // For example, stored ["a"] with SKU "b" gives ["a","b"]; SKU "a" leaves ["a"], which is
        // still rewritten.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> purchasedProducts = new ArrayList<String>(0);
        JSONArray purchasedProductList;

        try {
            purchasedProductList = this.getPurchasedProducts(context);
            if (purchasedProductList == null) {
                purchasedProductList = new JSONArray();
            }

            for (int i = 0; i < purchasedProductList.length(); i++) {
                purchasedProducts.add(purchasedProductList.getString(i));
            }

            String pId = receipt.getSku();
            if (!purchasedProducts.contains(pId)) {
                purchasedProductList.put(pId);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_PURCHASED_PRODUCTS, purchasedProductList.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addPurchasedProducts(Context context, List<Receipt> receipts) {
        // Batch merge for purchase-updates receipts. Every receipt's SKU is added whatever its
        // product type, and the key is written even for an empty receipt list.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> purchasedProducts = new ArrayList<String>(0);
        JSONArray purchasedProductList;

        try {
            purchasedProductList = this.getPurchasedProducts(context);
            if (purchasedProductList == null) {
                purchasedProductList = new JSONArray();
            }

            for (int i = 0; i < purchasedProductList.length(); i++) {
                purchasedProducts.add(purchasedProductList.getString(i));
            }

            for (Receipt receipt : receipts) {
                String pId = receipt.getSku();
                if (!purchasedProducts.contains(pId)) {
                    purchasedProductList.put(pId);
                }
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_PURCHASED_PRODUCTS, purchasedProductList.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONArray getPurchasedProducts(Context context) {
        // Returns null when the key is absent or its value is not a valid JSON array. Callers
        // other than purchasedOnce turn null into an empty array.
        JSONArray array = null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preds = sharedPreferences.getString(KEY_PURCHASED_PRODUCTS, null);

        if (preds == null) {
            return null;
        }

        try {
            array = new JSONArray(preds);
        } catch (JSONException e) {
            array = null;
        }
        return array;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        JSONObject object = new JSONObject();

        try {
            switch (productDataResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    JSONObject pDatas = new JSONObject();

                    Map<String, Product> productMap = productDataResponse.getProductData();
                    for (String sku : productMap.keySet()) {
                        Product product = productMap.get(sku);
                        Price price = product.getPrice();
                        String priceStr = price.getValue().toString() + " " + price.getCurrency();

                        JSONObject pdObject = new JSONObject();
                        pdObject.put("title", product.getTitle());
                        pdObject.put("price", priceStr);
                        pdObject.put("desc", product.getDescription());

                        pDatas.put(product.getSku(), pdObject);
                    }

                    object.put("value", pDatas);

                    synchronized (productInfoCallback) {
                        for (Integer callbackIndex : productInfoCallback) {
                            callback.get().callJsFunc(callbackIndex, object.toString());
                        }
                    }

                    break;
                case FAILED:
                default:
                    object.put("error", "FAILED");
                    synchronized (productInfoCallback) {
                        for (Integer callbackIndex : productInfoCallback) {
                            callback.get().callJsFunc(callbackIndex, object.toString());
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            synchronized (productInfoCallback) {
                for (Integer callbackIndex : productInfoCallback) {
                    callback.get().callJsFunc(callbackIndex, "{\"error\":\"" + e.getMessage() + "\"}");
                }
            }
        }

        // Emptied after every outcome, so the next getProductsInfo call finds the list empty and
        // issues a fresh request.
        synchronized (productInfoCallback) {
            productInfoCallback.clear();
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        String errorMessage = null;
        String requestId = purchaseResponse.getRequestId().toString();

        switch (purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                // The receipt is stored before the reply, so a getPurchasedProducts call made in
                // response to this reply sees the new SKU.
                addPurchasedProduct(mContext, purchaseResponse.getReceipt());
                synchronized (buyProductCallback) {
                    Pair<String, Integer> value = buyProductCallback.remove(requestId);
                    if (value != null) {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("value", value.first);
                            callback.get().callJsFunc(value.second, object.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return;
            case INVALID_SKU:
                errorMessage = "invalid product id";
                break;
            case ALREADY_PURCHASED:
                // No receipt comes with this status, so the product id saved with the request is
                // appended to the stored SKU list, and the caller gets the same reply as a
                // successful purchase.
                JSONArray jArray = this.getPurchasedProducts(mContext);
                Pair<String, Integer> value = buyProductCallback.remove(requestId);
                if (value != null) {
                    try {
                        if (jArray == null) {
                            jArray = new JSONArray();
                        }
                        jArray.put(value.first);

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(KEY_PURCHASED_PRODUCTS, jArray.toString());
                        editor.commit();

                        JSONObject object = new JSONObject();
                        object.put("value", value.first);
                        callback.get().callJsFunc(value.second, object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return;
            case FAILED:
            default:
                errorMessage = "FAILED";
                break;
        }

        if (errorMessage != null) {
            synchronized (buyProductCallback) {
                // Replies with {"error":"invalid product id"} or {"error":"FAILED"} to the index
                // registered for this request id, then drops the entry.
                Pair<String, Integer> pending = buyProductCallback.get(requestId);
                callback.get().callJsFunc(pending.second, "{\"error\":\"" + errorMessage + "\"}");
                buyProductCallback.remove(requestId);
            }
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        String errorMessage = null;

        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                addPurchasedProducts(mContext, receipts);
                if (purchaseUpdatesResponse.hasMore()) {
                    // Passes true while a restore is pending and false otherwise, so later pages
                    // continue the same kind of request.
                    PurchasingService.getPurchaseUpdates(this.isRestoring());
                    return;
                }
                break;
            case NOT_SUPPORTED:
                errorMessage = "NOT SUPPORTED";
                break;
            case FAILED:
                errorMessage = "FAILED";
                break;
        }

        // Restore callers get {"value":"finish"} or the error, and clearing the queue ends the
        // restore state, so buyProduct and getPurchasedProducts accept calls again.
        if (errorMessage == null && isRestoring()) {
            synchronized (restoreCallback) {
                for (Integer callbackIndex : restoreCallback) {
                    callback.get().callJsFunc(callbackIndex, "{\"value\":\"finish\"}");
                }
                restoreCallback.clear();
            }

            return;
        } else if (errorMessage != null && isRestoring()) {
            synchronized (restoreCallback) {
                for (Integer callbackIndex : restoreCallback) {
                    callback.get().callJsFunc(callbackIndex, "{\"error\":\"" + errorMessage + "\"}");
                }
                restoreCallback.clear();
            }
            return;
        }

        // try sending the purchased products list back to web

        JSONArray productList = this.getPurchasedProducts(mContext);
        // A missing or unparseable list is sent as []. Outside a restore, waiters get this stored
        // list even when errorMessage is set, with no error field.
        if (productList == null) {
            productList = new JSONArray();
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("value", productList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        synchronized (purchasedProductsCallback) {
            for (Integer callbackIndex : purchasedProductsCallback) {
                callback.get().callJsFunc(callbackIndex, obj.toString());
            }
            purchasedProductsCallback.clear();
        }

    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {

    }
}
