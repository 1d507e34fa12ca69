/*
 * Bridges a script layer to the platform in-app billing service. A script call names a method,
 * callHostFunc dispatches it by reflection, and each handler answers by passing a JSON string to
 * the module callback under the caller's callback id. bind must run first with an activity and a
 * base64 public key; it starts an asynchronous service binding whose connection later fills
 * mService, which each billing handler checks before use. A purchase starts in buyProduct, which
 * stores the payload and callback id under a request code, and finishes in handleOnActivityResult,
 * which matches that code, checks the payload and signature, and records the purchase. Verified
 * purchases are consumed when consumable and kept in the activity's preferences as an undelivered
 * list until the script confirms delivery by order id.
 */
package com.zallelix.xcahost.module.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.zallelix.xcahost.module.Module;
import com.zallelix.xcahost.module.ModuleCallback;
import com.zallelix.xcahost.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Single shared handler created by init; its fields hold the bound activity, the billing service
 * proxy and the buy flows still waiting for an activity result.
 */
public class XCInAppPurchaseHandler implements Module {
    
    /**
     * Request codes handed to startIntentSenderForResult cycle through this inclusive range, which
     * lets the host activity route results back through hasPendingRequestCode.
     */
    public static int MIN_REQUEST_CODE = 1000;
    public static int MAX_REQUEST_CODE = 1999;

    /**
     * Replaced on every init call; getInstance fails until the first one.
     */
    private static XCInAppPurchaseHandler instance;
    /**
     * Static, so the key passed by the latest bind call is the one verify uses, whichever handler
     * made that call.
     */
    private static String encodedPubKey;
    
    /**
     * Held weakly, so the callback object must be kept alive elsewhere; every reply calls get() on
     * it at reply time.
     */
    private WeakReference<ModuleCallback> callback;
    /**
     * Set only by the first bind call and never cleared; the preference handlers and
     * saveUnconsumedProduct throw while it is still null.
     */
    private Activity mContext;
    private ServiceConnection mServiceConn;
    /**
     * Null until the asynchronous binding connects and again after a disconnect;
     * isInAppBillingSupported turns that state into an error reply.
     */
    private IInAppBillingService mService;
    
    /**
     * Next request code to hand out; getNextRequestCode wraps it back to the minimum.
     */
    private AtomicInteger nextRequestCode = new AtomicInteger(MIN_REQUEST_CODE);
    /**
     * Maps a request code to the developer payload and callback id of a buy flow in progress;
     * written and removed while synchronized on the array itself.
     */
    private SparseArray<Pair<String, Integer>> pendingRequests;
    
    private XCInAppPurchaseHandler(ModuleCallback moduleCallback) {
        callback = new WeakReference<ModuleCallback>(moduleCallback);
        pendingRequests = new SparseArray<Pair<String, Integer>>(0);
    }
    
    /**
     * Throws rather than creating an instance, because construction needs the callback that only
     * init supplies.
     */
    public static XCInAppPurchaseHandler getInstance() {
        
        if (instance == null) {
            throw new NullPointerException("InAppPurchaseHandler did not initialized yet");
        }
        
        return instance;
    }
    
    /**
     * Each call builds a fresh handler, dropping the binding, pending requests and request counter
     * of the previous one.
     */
    public static XCInAppPurchaseHandler init(ModuleCallback moduleCallback) {
        
        instance = new XCInAppPurchaseHandler(moduleCallback);
        
        return instance;
    }

    /**
     * Binds only once per handler: when mContext is already set, only the public key is replaced.
     * bindService returns before the connection exists, so handlers called right after bind can
     * still see a null mService.
     */
    public void bind(Activity context, String pubKey) {
    
        if (mContext == null) {
            mContext = context;
            
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mService = null;
                }
                
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                }
            };
            
            // Setting the package makes the intent explicit, which the platform requires when
            // binding a service by action.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
        
        encodedPubKey = pubKey;
    }
    
    /**
     * mContext stays set after unbinding, so a later bind call on the same handler skips binding
     * and only updates the key.
     */
    public void unbind() {
        if (mContext != null && mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
    }
    
    @Override
    public void callHostFunc(Activity activity, String funcName, String args, int callbackID) throws Exception {
        
        // Only methods declared in this class with the exact (Activity, String, int) parameter
        // list can be reached; any other name throws NoSuchMethodException, and an exception
        // thrown inside the target arrives wrapped in InvocationTargetException.
        Method method = getClass().getDeclaredMethod(funcName, Activity.class, String.class, int.class);
        method.invoke(this, activity, args, callbackID);
    }

    // region implementation of functions in script
    public void getProductsInfo(Activity activity, String args, int callbackID) throws Exception {
        // On failure the check has already sent its error reply, so returning is enough.
        if (!isInAppBillingSupported(activity, callbackID)) {
            return;
        }
        
        // Consumable ids are queried with the same "inapp" type as general products; subscriptions
        // need a separate "subs" query.
        ArrayList<String> generalProductIDs = getProductIDs(activity);
        generalProductIDs.addAll(getConsumableProductIDs(activity));
        ArrayList<String> subscriptionProductIDs = getSubscriptionProductIDs(activity);
        
        ArrayList<String> infoList = new ArrayList<String>(0);
        
        if (generalProductIDs.size() > 0) {
            ArrayList<String> generalProductsInfoList = getGeneralProductsInfo(activity, generalProductIDs);
            if (generalProductsInfoList != null) {
                infoList.addAll(generalProductsInfoList);
            }
        }
        
        if (subscriptionProductIDs.size() > 0) {
            ArrayList<String> subscriptionProductsInfoList = getSubscriptionProductsInfo(activity, subscriptionProductIDs);
            if (subscriptionProductsInfoList != null) {
                infoList.addAll(subscriptionProductsInfoList);
            }
        }
        
        // Keyed by product id, so a second detail entry for the same id overwrites the first.
        // Example reply: {"value":{"coins":{"title":"…","price":"…","desc":"…"}}}.
        JSONObject productObject = new JSONObject();
        
        for (String info : infoList) {
            JSONObject jsonObj = new JSONObject(info);
            
            // getString throws JSONException when a detail entry lacks one of these fields; the
            // exception leaves through callHostFunc and no reply is sent.
            String productId = jsonObj.getString("productId");
            String price = jsonObj.getString("price");
            String title = jsonObj.getString("title");
            String description = jsonObj.getString("description");
            
            JSONObject item = new JSONObject();
            item.put("title", title);
            item.put("price", price);
            item.put("desc", description);
            
            productObject.put(productId, item);
        }
        
        JSONObject returnValue = new JSONObject();
        returnValue.put("value", productObject);
        
        callback.get().callJsFunc(callbackID, returnValue.toString());
    }
    
    public void getPurchasedProducts(Activity activity, String args, int callbackID) throws Exception {
        if (!isInAppBillingSupported(activity, callbackID)) {
            return;
        }
        
        // Consumable purchases are not reported as owned; they are handed to
        // saveUnconsumedProduct, which consumes them and moves them into the undelivered list.
        ArrayList<String> consumableProductIDs = getConsumableProductIDs(activity);
        
        JSONArray array = new JSONArray();
        // Queries API version 3 with a null continuation token and only the "inapp" type, so owned
        // subscriptions are not part of this list.
        Bundle ownerItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
        
        int response = ownerItems.getInt("RESPONSE_CODE");
        if (response == 0) {
            
            array = new JSONArray();
            
            ArrayList<String> itemList = ownerItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            for (String item : itemList) {
                JSONObject jsonItem = new JSONObject(item);
                
                // purchaseState 0 marks a completed purchase; entries in any other state or
                // without a product id are skipped.
                if (jsonItem.has("purchaseState") && jsonItem.getInt("purchaseState") == 0) {
                    if (jsonItem.has("productId")) {
                        String productId = jsonItem.getString("productId");
                        if (consumableProductIDs.contains(productId)) {
                            saveUnconsumedProduct(jsonItem);
                        } else {
                            array.put(productId);
                        }
                    }
                }
            }
        }

        JSONObject returnValue = new JSONObject();
        returnValue.put("value", array);
        
        callback.get().callJsFunc(callbackID, returnValue.toString());
    }

    public void buyProduct(Activity activity, String args, int callbackID) throws Exception {
        if (!isInAppBillingSupported(activity, callbackID)) {
            return;
        }
        
        JSONObject jsonArgs = new JSONObject(args);
        // Without a productID key the method ends without sending any reply.
        if (jsonArgs.has("productID")) {
            
            ArrayList<String> subscriptionProductIDs = getSubscriptionProductIDs(activity);
            
            String productId = jsonArgs.getString("productID");
            // The type follows the subscription asset, so an id listed there is bought as "subs"
            // and any other id as "inapp".
            String billType = (productId != null && subscriptionProductIDs.contains(productId)) ? "subs" : "inapp";
            
            // The username becomes the developer payload; handleOnActivityResult later requires
            // the payload returned with the purchase to equal this stored value.
            String developerPayload = "";
            if (jsonArgs.has("username")) {
                developerPayload = jsonArgs.getString("username");
            }
            
            String replaceProductID = null;
            if (jsonArgs.has("replaceProductID")) {
                replaceProductID = jsonArgs.getString("replaceProductID");
            }
        
            Bundle buyIntentBundle;
            // A replacement goes through API version 6 extra params, naming the old product in
            // skusToReplace and asking for proration.
            if (replaceProductID == null) {
                buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(), productId, billType, developerPayload);
            }
            else {
                Bundle bundle = new Bundle();
                ArrayList<String> skuToReplace = new ArrayList<String>();
                skuToReplace.add(replaceProductID);
                bundle.putStringArrayList("skusToReplace", skuToReplace);
                bundle.putBoolean("replaceSkusProration", true);
                buyIntentBundle = mService.getBuyIntentExtraParams(6, activity.getPackageName(), productId, billType, developerPayload, bundle);
            }

            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // Any non-zero response means no buy intent was produced, so the script gets "failed"
            // and no pending entry is created.
            if (response != 0) {
                JSONObject returnValue = new JSONObject();
                returnValue.put("error", "failed");
                callback.get().callJsFunc(callbackID, returnValue.toString());
                return;
            }
            
            // The pending entry is stored before the buy flow starts, so the result, which arrives
            // later on the activity, can find it by request code.
            int requestCode = getNextRequestCode();
            synchronized (pendingRequests) {
                Pair<String, Integer> pendingTask = new Pair<String, Integer>(developerPayload, callbackID);
                pendingRequests.append(requestCode, pendingTask);
            }
            
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            Intent intent = new Intent();
            // The outcome comes back to the activity's onActivityResult with this request code;
            // handleOnActivityResult needs that code to settle the pending entry.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(),
                    requestCode,
                    intent,
                    0,0,0);
        }
    }
    
    /**
     * Replies "finish" at once without querying the service.
     */
    public void restorePurchasedProducts(Activity activity, String args, int callbackID) throws Exception {
        JSONObject returnValue = new JSONObject();
        returnValue.put("value", "finish");
        
        callback.get().callJsFunc(callbackID, returnValue.toString());
    }
    
    /**
     * Always reports that no restore is in progress.
     */
    public void isRestoring(Activity activity, String args, int callbackID) throws Exception {
        JSONObject returnValue = new JSONObject();
        returnValue.put("restoring", "false");
        
        callback.get().callJsFunc(callbackID, returnValue.toString());
    }
    
    public void purchasedOnce(Activity activity, String args, int callbackID) throws Exception {
        // not support, just return true
        JSONObject returnValue = new JSONObject();
        returnValue.put("value", "true");
        
        callback.get().callJsFunc(callbackID, returnValue.toString());
    }
    
    /**
     * Reads the list written by savePurchaseDataToPref; getPreferences is scoped to mContext's
     * activity class, so the store is shared only with code using that same activity. An empty
     * store yields an empty array.
     */
    public void getUndeliveredPurchase(Activity activity, String args, int callbackID) throws Exception {
        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }
        
        SharedPreferences pref = mContext.getPreferences(Context.MODE_PRIVATE);
        String undeliveredJson = pref.getString("undeliveredpurchase", "[]");
        
        JSONArray array = new JSONArray(undeliveredJson);
        
        JSONObject returnValue = new JSONObject();
        returnValue.put("value", array);
        
        callback.get().callJsFunc(callbackID, returnValue.toString());
    }
    
    /**
     * Removes every stored entry whose order id matches case-insensitively and keeps entries
     * without an order id; a second call for the same id still replies success.
     */
    public void purchaseDelivered(Activity activity, String args, int callbackID) throws Exception {
        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }
        
        JSONObject jsonObj = new JSONObject(args);
        if (jsonObj.has("orderId")) {
            
            String targetOrderId = jsonObj.getString("orderId");
            
            SharedPreferences pref = mContext.getPreferences(Context.MODE_PRIVATE);
            String str = pref.getString("undeliveredpurchase", "[]");
            
            JSONArray array = new JSONArray(str);
            
            JSONArray retArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                
                if (obj.has("orderId")) {
                    String orderId = obj.getString("orderId");
                    // A matching entry is dropped simply by not copying it into retArray.
                    if (orderId != null && orderId.equalsIgnoreCase(targetOrderId)) {
                    } else {
                        retArray.put(obj);
                    }
                } else {
                    retArray.put(obj);
                }
            }
            
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("undeliveredpurchase", retArray.toString());
            // commit writes synchronously, so a following getUndeliveredPurchase already sees the
            // shortened list.
            editor.commit();
            
            JSONObject returnValue = new JSONObject();
            returnValue.put("value", "success");
            
            callback.get().callJsFunc(callbackID, returnValue.toString());
        } else {
            JSONObject returnValue = new JSONObject();
            returnValue.put("error", "has no order id");
            
            callback.get().callJsFunc(callbackID, returnValue.toString());
        }
    }
    // endregion
    
    private ArrayList<String> getGeneralProductsInfo(Activity activity, ArrayList<String> productIds) throws Exception {
        return getProductsInfoForType("inapp", activity, productIds);
    }
    
    private ArrayList<String> getSubscriptionProductsInfo(Activity activity, ArrayList<String> productIds) throws Exception {
        return getProductsInfoForType("subs", activity, productIds);
    }
    
    /**
     * Empties the list passed in, since ids are removed as each batch is sent.
     */
    private ArrayList<String> getProductsInfoForType(String type, Activity activity, ArrayList<String> productIds) throws Exception {
        
        ArrayList<String> infoList = new ArrayList<String>(0);
        
        // query the details in batches of at most 19 ids
        while (productIds.size() > 0) {
            // Example: 45 ids are sent as batches of 19, 19 and 7. removeAll also drops duplicates
            // of a batched id, so each distinct id is queried once.
            ArrayList<String> idsForQuery = new ArrayList<String>(productIds.subList(0, Math.min(19, productIds.size())));
            productIds.removeAll(idsForQuery);
            
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", idsForQuery);
            
            Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(), type, querySkus);
            
            int response = skuDetails.getInt("RESPONSE_CODE");
            // A batch with a non-zero response code is skipped without error, so the returned list
            // can be partial.
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                if (responseList != null) {
                    infoList.addAll(responseList);
                }
            }
        }
        
        return infoList;
    }
    
    private ArrayList<String> getProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "ProductIDs.plist");
    }
    
    private ArrayList<String> getConsumableProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "ConsumableProductIDs.plist");
    }
    
    private ArrayList<String> getSubscriptionProductIDs(Activity activity) {
        return readProductIDsPlist(activity, "SubscriptionProductIDs.plist");
    }
    
    // collects the text of every <string> element of the plist asset
    private ArrayList<String> readProductIDsPlist(Activity activity, String name) {
        
        ArrayList<String> retList = new ArrayList<String>(0);
        
        InputStream stream = null;
        try {
            // An exception here or during parsing is caught below and yields the ids read so far,
            // which is an empty list when the asset does not exist.
            stream = activity.getAssets().open(name);
            
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(stream, "UTF-8");
            
            int eventType = parser.getEventType();
            // True between a <string> start and end tag, so only text inside those elements is
            // collected and text of <key> or other tags is ignored.
            boolean isStringType = false;
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("string")) {
                        isStringType = true;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (isStringType) {
                        retList.add(parser.getText());
                    }
                }
                if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("string")) {
                        isStringType = false;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }

        return retList;
    }
    
    /**
     * Rereads the subscription asset on every call.
     */
    private boolean isSubscriptionProduct(Activity activity, String productID) {
        if (productID == null) {
            return false;
        }
        
        ArrayList<String> subscriptionList = getSubscriptionProductIDs(activity);
        if (subscriptionList == null) {
            return false;
        }
        
        return subscriptionList.contains(productID);
    }
    
    /**
     * Lets the host activity tell whether an activity result belongs to a buy flow started here;
     * it reads without the lock the writers take.
     */
    public boolean hasPendingRequestCode(int requestCode) {
        return pendingRequests.get(requestCode) != null;
    }
    
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Both extras are absent when the flow was cancelled or returned no data; the purchase
        // branch below then does not run.
        String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
        String signature = data != null ? data.getStringExtra("INAPP_DATA_SIGNATURE") : null;

        int callbackID = -1;
        String username = null;
        
        // The pending entry is removed as soon as it is found, so a repeated result for the same
        // code finds no callback id and sends no reply.
        synchronized (pendingRequests) {
            Pair<String,Integer> pendingTask = pendingRequests.get(requestCode);
            if (pendingTask != null) {
                username = pendingTask.first;
                callbackID = pendingTask.second;
                pendingRequests.remove(requestCode);
            }
        }
        
        try {
            if (resultCode == Activity.RESULT_OK && purchaseData != null) {
                
                JSONObject result = new JSONObject(purchaseData);
                
                String productId = result.getString("productId");
                String developerPayload = result.getString("developerPayload");
                
                // The payload is also stored as username so the saved record carries it under that
                // name.
                result.put("username", developerPayload);

                // This reserved test product skips the payload and signature checks and is saved
                // and reported at once.
                if (productId.equalsIgnoreCase("android.test.purchased")) {
                    saveUnconsumedProduct(result);

                    JSONObject returnValue = new JSONObject();
                    returnValue.put("value", productId);

                    callback.get().callJsFunc(callbackID, returnValue.toString());
                    return;
                }
                
                // The returned payload must equal the one buyProduct stored for this request code;
                // a mismatch falls through to the "failed" reply.
                if (username != null && developerPayload != null && username.equals(developerPayload)) {
                    
                    if (signature.length() > 0) {
                        // The signature is checked over the raw purchaseData string, not over the
                        // parsed object, because the signed bytes must match exactly.
                        if (verify(purchaseData, signature)) {
                            if (callbackID != -1) {

                                // Recorded before replying, so the purchase is already in the
                                // undelivered list when the script receives the product id.
                                saveUnconsumedProduct(result);
                                
                                JSONObject returnValue = new JSONObject();
                                returnValue.put("value", productId);
                                
                                callback.get().callJsFunc(callbackID, returnValue.toString());
                                return;
                            }
                            
                        } else {
                            if (callbackID != -1) {
                                JSONObject returnValue = new JSONObject();
                                returnValue.put("error", "signature verify failed");
                                
                                callback.get().callJsFunc(callbackID, returnValue.toString());
                                return;
                            }
                        }
                    }
                    else {
                        if (callbackID != -1) {
                            JSONObject returnValue = new JSONObject();
                            returnValue.put("error", "no signature");

                            callback.get().callJsFunc(callbackID, returnValue.toString());
                            return;
                        }
                    }
                }
            }
            // Reached by every path above that did not reply; without a known callback id nothing
            // is sent.
            if (callbackID != -1) {
                JSONObject returnValue = new JSONObject();
                returnValue.put("error", "failed");

                callback.get().callJsFunc(callbackID, returnValue.toString());
            }
        } catch (JSONException jsonEx) {
        }
    }
    
    /**
     * Adds purchaseDate, clientType and subscription to item in place, so the caller's object
     * carries them too. Records lacking productId, purchaseToken, orderId or purchaseTime are
     * logged and not stored.
     */
    private void saveUnconsumedProduct(JSONObject item) {

        if (mContext == null) {
            throw new RuntimeException("in-app-purchase not init");
        }

        try {
            if (!item.has("productId")) {
                Log.w("Acme In-app-purchase", "uncosumed product has no product id");
                return;
            }

            String productId = item.getString("productId");

            // The test product and any id listed in the consumable asset count as consumable.
            boolean consumable = productId.equalsIgnoreCase("android.test.purchased");
            if (!consumable) {
                ArrayList<String> consumableProductIDs = getConsumableProductIDs(mContext);
                if (consumableProductIDs.contains(productId)) {
                    consumable = true;
                }
            }

            if (!item.has("purchaseToken")) {
                Log.w("Acme In-app-purchase", "uncosumed product has no product token");
                return;
            }

            String token = item.getString("purchaseToken");

            if (!item.has("orderId")) {
                Log.w("Acme In-app-purchase", "uncosumed product has no order id");
                return;
            }

            if (!item.has("purchaseTime")) {
                Log.w("Acme In-app-purchase", "uncosumed product has no purchase time");
                return;
            } else {
                // purchaseDate carries the same value as purchaseTime.
                item.put("purchaseDate", item.getLong("purchaseTime"));
            }

            item.put("clientType", "android");
            item.put("subscription", isSubscriptionProduct(mContext, productId));

            if (consumable) {
                // A consumable is stored only after the service confirms consumption with response
                // 0; with any other code nothing is stored.
                int response = mService.consumePurchase(3, mContext.getPackageName(), token);

                if (response == 0) {
                    savePurchaseDataToPref(item);
                }

            } else {
                savePurchaseDataToPref(item);
            }
        }
        catch (Exception e) {
            // Any JSON, remote-call or preference failure is logged, and the purchase is not
            // stored.
            Log.w("Acme In-app-purchase", "consume purchase error", e);
        }
    }

    /**
     * Skips an order id already present (case-insensitive), so saving the same purchase again, for
     * example from getPurchasedProducts, still leaves one entry.
     */
    private void savePurchaseDataToPref(JSONObject item) throws Exception {
        if (item == null || !item.has("orderId")) {
            return;
        }
        
        String targetOrderId = item.getString("orderId");
        
        Activity activity = mContext;
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        String str = pref.getString("undeliveredpurchase", "[]");
        
        JSONArray array = new JSONArray(str);
        
        boolean isFound = false;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            
            if (obj.has("orderId")) {
                String orderId = obj.getString("orderId");
                if (orderId != null && orderId.equalsIgnoreCase(targetOrderId)) {
                    isFound = true;
                    break;
                }
            }
        }
        
        if (! isFound) {
            array.put(item);
            
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("undeliveredpurchase", array.toString());
            editor.commit();
        }
    }

    /**
     * Both product types must be supported even for calls that use only one; each failure sends
     * its own error reply, and the caller must then return without replying again.
     */
    private boolean isInAppBillingSupported(Activity activity, int callbackID) throws Exception {
        
        if (mService == null) {
            JSONObject returnValue = new JSONObject();
            returnValue.put("error", "in app purchase service is not set");
            
            callback.get().callJsFunc(callbackID, returnValue.toString());
            
            return false;
        }
        
        int responseCode = mService.isBillingSupported(3, activity.getPackageName(), "inapp");
        if (responseCode != 0) {
            JSONObject returnValue = new JSONObject();
            returnValue.put("error", "in-app-purchase (general) not available");
            
            callback.get().callJsFunc(callbackID, returnValue.toString());
            
            return false;
        }
        
        responseCode = mService.isBillingSupported(3, activity.getPackageName(), "subs");
        if (responseCode != 0) {
            JSONObject returnValue = new JSONObject();
            returnValue.put("error", "in-app-purchase (subscription) not available");
            
            callback.get().callJsFunc(callbackID, returnValue.toString());
            
            return false;
        }
        
        return true;
    }
    
    /**
     * getAndIncrement gives concurrent callers distinct codes, and the reset runs once the counter
     * passes the maximum. Example: with the counter at 1999 the call returns 1999, the counter
     * becomes 2000, and it is set back to 1000.
     */
    private int getNextRequestCode() {
        int ret = nextRequestCode.getAndIncrement();
        if (nextRequestCode.get() > MAX_REQUEST_CODE) {
            nextRequestCode.set(MIN_REQUEST_CODE);
        }
        
        return ret;
    }
    
    /**
     * encodedPubKey must be a base64 X.509 RSA public key and signature a base64 SHA1withRSA
     * signature; any decoding, key or verification exception counts as not verified.
     */
    private boolean verify(String signedData, String signature) {

        boolean verified;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            byte[] decodedPublicKey = Base64.decode(encodedPubKey);
            byte[] decodedSignature = Base64.decode(signature);
            X509EncodedKeySpec keyspec = new X509EncodedKeySpec(
                    decodedPublicKey);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            sig.initVerify(factory.generatePublic(keyspec));
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            verified = sig.verify(decodedSignature);
        } catch (Exception ex) {
            verified = false;
        }
        
        return verified;
    }
}
