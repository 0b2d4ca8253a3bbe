/*
 * Drives Play Billing for one-time in-app products and reports results to the UI through
 * MainActivity's method channel. A shared static instance keeps the current order and product IDs
 * and the Activity, which the Activity-based connect methods, the preference writes and the UI
 * posts rely on. A purchase goes connect, consume any owned copy of the product, query its
 * details, then launch the flow; results return through purchasesUpdatedListener into
 * handlePurchase, which stores each purchase JSON in shared preferences and notifies the UI.
 * Cancel and error messages are sent only while the static isUserCalled flag is set, and each of
 * those paths clears it.
 */
package com.ralvino.vpn.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralvino.vpn.App;
import com.ralvino.vpn.MainActivity;
import com.ralvino.vpn.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePayBillingClient {

    /**
     * Set only by newInstance(String, Activity), which creates it on its first call.
     */
    static GooglePayBillingClient instance;

    /**
     * Rebuilt by every connect method; query, consume and launch calls use whichever client was
     * built last.
     */
    public BillingClient billingClient;
    Activity context;
    /**
     * Written by the setup and disconnect callbacks of any client this object starts, so an older
     * client's callback can overwrite it.
     */
    boolean isBillingConnected = false;

    /**
     * orderID becomes the billing flow's account identifier; productID is the single SKU queried
     * and matched.
     */
    String orderID, productID;
    /**
     * Static gate for cancel and error messages; handlePurchase also copies it into the stored
     * JSON as notify.
     */
    public static boolean isUserCalled = false;
    /**
     * Preference key for the last handled purchase JSON; a successful consume writes null under
     * it.
     */
    public static final String PURCHASE_PRODUCT_DATA = "PURCHASE_PRODUCT_DATA";

    /**
     * Reads order_id and product_id from the JSON. When no instance exists, bad data returns null
     * yet leaves the new, empty instance stored for the next call. On an existing instance the
     * fields are set one by one, so {"order_id":"A"} alone updates orderID, keeps productID, skips
     * the Activity and still returns the instance.
     */
    public static GooglePayBillingClient newInstance(String data, Activity context) {
        if (instance == null) {

            instance = new GooglePayBillingClient();
            try {
                JSONObject object = new JSONObject(data);
                instance.setOrderID(object.getString("order_id"));
                instance.setProductID(object.getString("product_id"));
                instance.setContext(context);
                return instance;
            } catch (Exception e) {
                Log.e("error", "error", e);
            }

            return null;
        } else {
            try {
                JSONObject object = new JSONObject(data);
                instance.setOrderID(object.getString("order_id"));
                instance.setProductID(object.getString("product_id"));
                instance.setContext(context);
            } catch (Exception e) {
                //unknown data
            }
        }

        return instance;
    }


    /**
     * With no shared instance, returns a new client that connects first and runs the requested
     * step from its setup callback. With one, the step runs at once on the instance's current
     * billingClient, which must already exist. consumption true re-handles a purchase found by
     * token; false consumes the given purchase JSON without starting billing.
     */
    public static GooglePayBillingClient newInstance(String data, boolean consumption) {
        if (instance == null) {
            // A separate client is used here; the shared instance is left unset
            GooglePayBillingClient client = new GooglePayBillingClient();
            client.createConnectionAndConsumeProduct(data, consumption);
            return client;
        } else {
            if (consumption)
                instance.updatePurchase(data);
            else
                instance.consumeProduct(data, false);
        }
        return instance;
    }


    public void startConnectionAndConsumeProduct (String data) {

    }

    /**
     * Builds the client on App.mAppContext instead of the stored Activity; the chosen step runs
     * only after setup reports OK, and any other setup result is only logged.
     */
    public void createConnectionAndConsumeProduct(final String data, final boolean consumption) {

        billingClient = BillingClient.newBuilder(App.mAppContext).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e("errorconsume", "setup finished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Log.e("error", "setup OK");
                    isBillingConnected = true;

                    if (consumption)
                        updatePurchase(data);
                    else
                        consumeProduct(data, false);

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("error", "connection not connected");
                isBillingConnected = false;
            }
        });
    }

    /**
     * Receives purchase results from the library: OK with a list sends each purchase to
     * handlePurchase; USER_CANCELED and every other case become UI messages gated by isUserCalled.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @org.jetbrains.annotations.Nullable List<Purchase> purchases) {
            Log.e("error", " object ");
            // OK with a null list does not match here and falls to the last branch, which reports
            // it with the OK code and "Unknown Error".
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                if (isUserCalled)
                    MainActivity.callingMethodChannel.invokeMethod("paymentCancelByUser", null);
                isUserCalled = false;
            } else {
                // Handle any other error codes.
                try {
                    // The message JSON carries errorCode and errorMessage; codes absent from the
                    // switch, such as ERROR or BILLING_UNAVAILABLE, keep "Unknown Error".
                    JSONObject errorMessageObject = new JSONObject();
                    errorMessageObject.put("errorCode", billingResult.getResponseCode());
                    String error = "Unknown Error";

                    switch (billingResult.getResponseCode()) {
                        case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                            error = "Purchase Service Timeout";
                            break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                            error = "Google In-app purchases not supported";
                            break;
                        case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            error = "Google Billing Services Disconnected before purchase was made";
                            break;
                        case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            error = "Google Billing Services not available";
                            break;
                        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            error = "Product already owned by user and is not consumed";
                            break;
                        case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            error = "Developer Error";
                            break;
                        case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                            error = "User did not bought this item";
                            break;
                        case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            error = "Product not found";
                            break;
                        default:
                            break;
                    }

                    errorMessageObject.put("errorMessage", error);
                    if (isUserCalled)
                        MainActivity.callingMethodChannel.invokeMethod("paymentOtherError", errorMessageObject.toString());
                    // Cleared even when nothing was sent, so after the flag is set only the first
                    // cancel or error is reported.
                    isUserCalled = false;
                } catch (Exception e) {

                }
            }
        }
    };


    /**
     * Needs the Activity from newInstance(data, activity). On OK setup with startBilling, checks
     * for an owned copy of productID before buying; BILLING_UNAVAILABLE, ERROR and DEVELOPER_ERROR
     * send billingError while isUserCalled is set, and other failing codes are only logged.
     */
    public void createAndConnectBillingClient(final boolean startBilling) {

        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e("errorcreate", "setup finished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Log.e("error", "setup OK");
                    isBillingConnected = true;

                    if (startBilling) {
                        consumeProductAlreadyBought(productID);
                    }

                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ||
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR
                || billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR
                ) {
                    if (isUserCalled)
                        MainActivity.callingMethodChannel.invokeMethod("billingError", null);
                    isUserCalled = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("error", "connection not connected");
                isBillingConnected = false;
            }
        });
    }

    /**
     * On OK setup, runs every owned in-app purchase through handlePurchase, so each one already
     * PURCHASED is announced again and the preference ends up holding the last one handled.
     */
    public void ConnectBillingAndCheckOldPurchases() {
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e("errorcreate", "setup finished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Log.e("error", "setup OK");
                    isBillingConnected = true;

                    updatePurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e("error", "connection not connected");
                isBillingConnected = false;
            }
        });
    }

    public void connectAndStartBilling() {
        createAndConnectBillingClient(true);
    }

    /**
     * Asks for details of productID alone and launches the flow with the first match, passing
     * orderID as the account identifier and MainActivity.userID as the profile identifier;
     * handlePurchase later reads the account identifier back as order_id. A null or empty result
     * ends with no UI message, and the launch response code is not acted on; the outcome arrives
     * later through purchasesUpdatedListener.
     */
    public void getIAPAndStartBilling() {
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @org.jetbrains.annotations.Nullable List<SkuDetails> skuDetailsList) {
                        Log.e("error", "list" + productID);
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            Log.e("error", "  " + skuDetailsList.get(0).getDescription() + skuDetailsList.get(0).getTitle());
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setObfuscatedAccountId(orderID)
                                    .setObfuscatedProfileId(MainActivity.userID)
                                    .setSkuDetails(skuDetailsList.get(0))
                                    .build();

                            billingClient.launchBillingFlow(context, billingFlowParams).getResponseCode();
                        }
                    }
                });
    }

    /**
     * Expects JSON with order_id and purchaseToken, queries owned in-app purchases from the
     * current client synchronously and handles only those whose token matches, ignoring case. No
     * match means nothing is stored or sent.
     */
    public void updatePurchase(String data) {
        if (data == null)
            return;

        Log.e("error", " " + data);

        try {
            JSONObject object = new JSONObject(data);
            // orderID is set before purchaseToken is read, so JSON lacking purchaseToken still
            // changes orderID and then stops at the catch.
            setOrderID(object.getString("order_id"));

            String purchaseToken = object.getString("purchaseToken");
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = purchasesResult.getPurchasesList();

            for (Purchase purchase : purchases) {

                Log.e("error", " query  " + purchase.getOriginalJson());
                if (purchase.getPurchaseToken().equalsIgnoreCase(purchaseToken)) {
                    handlePurchase(purchase);
                }
            }

        } catch (JSONException e) {
            Log.e("error", "error", e);
        }


    }

    /**
     * Handles every owned in-app purchase with no filter; any exception, a null list included, is
     * logged and ends the loop.
     */
    public void updatePurchase() {

        try {
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = purchasesResult.getPurchasesList();
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } catch (Exception e) {
            Log.e("error", "error", e);
        }
    }


    /**
     * Consumes each owned purchase whose first SKU equals pid, ignoring case, with startBilling
     * true so billing starts from the consume callback; only when none match does it start billing
     * directly. Example: two matching purchases each consume and so launch the flow twice.
     */
    public void consumeProductAlreadyBought(final String pid) {
        try {
            boolean isNeedToCallBilling = true;

            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = purchasesResult.getPurchasesList();

            if (purchases != null) {
                for (Purchase purchase : purchasesResult.getPurchasesList()) {
                    Log.e("billing", "Cosume");
                    // Only the first SKU is compared, so a purchase listing pid second does not
                    // match.
                    if (purchase.getSkus().get(0).equalsIgnoreCase(pid)) {
                        Log.e("billing", "length " + purchase.getSkus().size() + "  0 Sku " + purchase.getSkus().get(0) + " purchase sku  " + pid);
                        consumeProduct(purchase.getOriginalJson(), true);
                        isNeedToCallBilling = false;
                    }
                }
            }

            if (isNeedToCallBilling) {
                getIAPAndStartBilling();
            }

        } catch (Exception e) {
            Log.e("error", "error", e);
        }
    }


    /**
     * Consumes the purchase named by purchaseToken in the JSON, asynchronously. With startBilling,
     * the callback starts the billing flow whether or not the consume succeeded; without
     * purchaseToken the JSON catch stops everything, so no flow starts.
     */
    public void consumeProduct(String data, final boolean startBilling) {
        if (data == null)
            return;
        Log.e("error", "con " + data);

        try {
            JSONObject object = new JSONObject(data);

            final ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(object.getString("purchaseToken"))
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.e("error", "conok");

                        // Only a successful consume writes null over the stored purchase; a failed
                        // one leaves it in place.
                        SharedPreferenceUtil.getInstance(context)
                                .putString(PURCHASE_PRODUCT_DATA, null);

                        if (startBilling)
                            getIAPAndStartBilling();
                    } else {
                        Log.e("error", "conno");
                        if (startBilling)
                            getIAPAndStartBilling();
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);

        } catch (JSONException e) {
            Log.e("error", "error", e);
        }
    }


    /**
     * Copies the purchase JSON and adds order_id from the account identifiers and notify from
     * isUserCalled. It stores the result for every purchase state but posts notifyPurchase only
     * for PURCHASED, so a pending purchase is kept without being announced; it never clears
     * isUserCalled. Any failure, such as unreadable JSON, is logged and skips the steps after it.
     */
    void handlePurchase(Purchase purchase) {

        Log.e("error", "transcation status " + purchase.getPurchaseState());
        try {
            JSONObject responseObject = new JSONObject(purchase.getOriginalJson());
            responseObject.put("order_id", purchase.getAccountIdentifiers().getObfuscatedAccountId());
            responseObject.put("notify", isUserCalled);

            Log.e("error", "about to send   /// " + responseObject.toString() );

            SharedPreferenceUtil.getInstance(context)
                    .putString(PURCHASE_PRODUCT_DATA, responseObject.toString());

            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Posting through the Activity runs the channel call on its UI thread whatever
                // thread reached here; the Runnable captures responseObject, which therefore stays
                // effectively final.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.callingMethodChannel.invokeMethod("notifyPurchase", responseObject.toString());
                    }
                });
            }
        } catch (Exception e) {
            Log.e("error", "error", e);
        }
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * A client set here is replaced by the next connect method.
     */
    public void setBillingClient(BillingClient billingClient) {
        this.billingClient = billingClient;
    }

    public Activity getContext() {
        return context;
    }

    /**
     * The Activity set here builds the Activity-based clients, launches flows, opens preferences
     * and posts UI calls, so it must be set before any of those run.
     */
    public void setContext(Activity context) {
        this.context = context;
    }

    public boolean isBillingConnected() {
        return isBillingConnected;
    }

    public void setBillingConnected(boolean billingConnected) {
        isBillingConnected = billingConnected;
    }
}
