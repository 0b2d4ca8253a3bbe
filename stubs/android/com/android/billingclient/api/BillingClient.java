// Stand-in for Play Billing (not served). It plays the store's billing service and answers
// unpaid: setup answers OK, nothing is owned and a purchase flow ends in USER_CANCELED, unless a
// test's own call (the "For tests only" methods) says otherwise. Listeners hear the answers on the
// main thread, as from the store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the owned purchases and the two scripted answers in static fields, so every client sees
 * one shared store until resetStore puts it back.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static int setupResponse = BillingResponseCode.OK;
    private static int flowOutcome = BillingResponseCode.USER_CANCELED;

    /** For tests only: the store's answer to setup from now on. */
    public static void setSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    /** For tests only: how purchase flows end from now on; OK buys the product. */
    public static void setFlowOutcome(int responseCode) {
        flowOutcome = responseCode;
    }

    /** For tests only: a purchase that the user owns. */
    public static void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    /** For tests only: the store as it starts, unpaid. */
    public static void resetStore() {
        owned.clear();
        setupResponse = BillingResponseCode.OK;
        flowOutcome = BillingResponseCode.USER_CANCELED;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Checks nothing and ignores the context and enablePendingPurchases, where the library's
         * build() throws when no listener is set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public void startConnection(BillingClientStateListener listener) {
        BillingResult result = new BillingResult(setupResponse);
        mainThread.post(() -> listener.onBillingSetupFinished(result));
    }

    /**
     * Hands back every owned purchase whatever skuType asks for, whether or not startConnection
     * ran.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (owned) {
            return new Purchase.PurchasesResult(new ArrayList<>(owned));
        }
    }

    /**
     * Answers OK with one entry for every ID, where the store leaves out products it does not
     * sell; title and description are the ID itself.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        mainThread.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int outcome = flowOutcome;
        List<Purchase> bought = null;
        if (outcome == BillingResponseCode.OK) {
            try {
                JSONObject json = new JSONObject()
                        .put("productId", params.getSkuDetails().getSku())
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                        .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                        .put("obfuscatedProfileId", params.getObfuscatedProfileId());
                Purchase purchase = new Purchase(json.toString(), "");
                owned.add(purchase);
                bought = Collections.singletonList(purchase);
            } catch (JSONException e) {
                outcome = BillingResponseCode.ERROR;
            }
        }
        BillingResult result = new BillingResult(outcome);
        List<Purchase> purchases = bought;
        mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    owned.remove(purchase);
                    code = BillingResponseCode.OK;
                    break;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        mainThread.post(() -> listener.onConsumeResponse(result, params.getPurchaseToken()));
    }
}
