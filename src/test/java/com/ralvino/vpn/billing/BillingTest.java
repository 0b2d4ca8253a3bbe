/*
 * Tests the billing paths: MainActivity's startBilling and checkBilling channel calls,
 * GooglePayBillingClient's handling of owned purchases, and the listeners PurchaseAlready and
 * PurchaseUpdate fed directly with a recording handler. The store's contents in BillingClient, the
 * client's static instance and the isUserCalled flag are static state. reset clears all three
 * after each test so no test sees another's purchases or connection.
 */
package com.ralvino.vpn.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ralvino.vpn.ConnectExample;
import com.ralvino.vpn.SharedPreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The billing jobs through MainActivity's channel and GooglePayBillingClient, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final ConnectExample host = new ConnectExample();

    @After
    public void reset() {
        BillingClient.resetStore();
        GooglePayBillingClient.instance = null;
        GooglePayBillingClient.isUserCalled = false;
    }

    /**
     * Builds a purchase from its JSON form with one product id, a token, a state and an account id
     * of "42", plus an empty signature.
     */
    private static Purchase purchase(String product, String token, int state) throws Exception {
        return new Purchase(new JSONObject().put("productIds", new org.json.JSONArray().put(product))
                .put("purchaseToken", token).put("purchaseState", state).put("obfuscatedAccountId", "42").toString(), "");
    }

    /**
     * Returns the argument text of every message sent to Dart under the given method, in order.
     * toDart is copied first because iterating a synchronized list needs the lock.
     */
    private List<String> sent(String method) {
        List<String> found = new ArrayList<>();
        for (String line : new ArrayList<>(host.toDart)) {
            if (line.startsWith(method + " ")) found.add(line.substring(method.length() + 1));
        }
        return found;
    }

    private void startBilling(String product) {
        Map<String, Object> args = new HashMap<>();
        args.put("order_id", 7);
        args.put("id", product);
        args.put("user_id", "u1");
        // A null reply is expected even with a wait of 0. The following step delivers the store's
        // callbacks that arrive on the main looper.
        assertNull(host.call("startBilling", args, 0));
        host.step(0);
    }

    @Test
    public void ownedPurchasesAreStoredAndThePurchasedOnesReported() throws Exception {
        BillingClient.addOwnedPurchase(purchase("vpn_month", "t1", Purchase.PurchaseState.PURCHASED));
        host.launch();
        host.step(0);
        // A purchase already owned at launch is reported with order_id taken from the account id
        // "42" and notify false. The same JSON is stored under PURCHASE_PRODUCT_DATA.
        JSONObject reported = new JSONObject(sent("notifyPurchase").get(0));
        assertEquals("42", reported.getString("order_id"));
        assertFalse(reported.getBoolean("notify"));
        assertEquals(reported.toString(), SharedPreferenceUtil.getInstance(host.activity).getString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA));
        BillingClient.addOwnedPurchase(purchase("vpn_year", "t2", Purchase.PurchaseState.PENDING));
        // checkBilling queries again, so the pending purchase added after launch is reported too.
        // The stored data now holds the later token, t2.
        assertNull(host.call("checkBilling", null, 0));
        host.step(0);
        assertEquals(2, sent("notifyPurchase").size());
        assertTrue(SharedPreferenceUtil.getInstance(host.activity).getString(GooglePayBillingClient.PURCHASE_PRODUCT_DATA).contains("t2"));
    }

    @Test
    public void startBillingUnpaidEndsInPaymentCancelByUser() {
        host.launch();
        startBilling("vpn_month");
        // No flow outcome is set, so startBilling ends in paymentCancelByUser with null arguments,
        // and isUserCalled is back to false.
        assertEquals(asList("null"), sent("paymentCancelByUser"));
        assertFalse(GooglePayBillingClient.isUserCalled);
    }

    @Test
    public void startBillingConsumesTheOwnedCopyThenBuys() throws Exception {
        host.launch();
        host.step(0);
        // The owned copy's id differs from the requested one only in case. It is still consumed
        // before buying, leaving exactly one owned purchase: the new one.
        BillingClient.addOwnedPurchase(purchase("VPN_MONTH", "old", Purchase.PurchaseState.PURCHASED));
        BillingClient.setFlowOutcome(BillingResponseCode.OK);
        startBilling("vpn_month");
        JSONObject bought = new JSONObject(sent("notifyPurchase").get(0));
        // order_id comes from the call's order_id (7) and the profile id from user_id. notify is
        // true because the user started the flow.
        assertEquals("7", bought.getString("order_id"));
        assertEquals("u1", bought.getString("obfuscatedProfileId"));
        assertTrue(bought.getBoolean("notify"));
        List<Purchase> owned = BillingClient.newBuilder(host.activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        assertEquals(1, owned.size());
        assertEquals(bought.getString("purchaseToken"), owned.get(0).getPurchaseToken());
    }

    @Test
    public void otherErrorsAndFailedSetupReachDartOnlyWhenTheUserStartedTheFlow() {
        host.launch();
        BillingClient.setFlowOutcome(BillingResponseCode.ITEM_UNAVAILABLE);
        startBilling("vpn_month");
        BillingClient.setFlowOutcome(BillingResponseCode.ERROR);
        startBilling("vpn_month");
        // ITEM_UNAVAILABLE and ERROR are the billing library's response codes 4 and 6. Each is
        // sent to Dart with its own message.
        assertEquals(asList("{\"errorCode\":4,\"errorMessage\":\"Product not found\"}",
                "{\"errorCode\":6,\"errorMessage\":\"Unknown Error\"}"), sent("paymentOtherError"));
        BillingClient.setSetupResponse(BillingResponseCode.BILLING_UNAVAILABLE);
        startBilling("vpn_month");
        // A failed setup during startBilling reaches Dart once, as billingError with null
        // arguments.
        assertEquals(asList("null"), sent("billingError"));
        GooglePayBillingClient.instance.createAndConnectBillingClient(true);
        host.step(0);
        // Reconnecting directly, outside startBilling, adds no second billingError.
        assertEquals(1, sent("billingError").size());
    }

    @Test
    public void newInstanceConsumesByTokenOrRechecksAPurchase() throws Exception {
        BillingClient.addOwnedPurchase(purchase("vpn_month", "t1", Purchase.PurchaseState.PURCHASED));
        BillingClient.addOwnedPurchase(purchase("vpn_year", "t2", Purchase.PurchaseState.PURCHASED));
        // Created with t1's token before launch, the client handles t1 by token, so only t2 is
        // reported as notifyPurchase.
        GooglePayBillingClient.newInstance("{\"purchaseToken\":\"t1\"}", false);
        host.launch();
        host.step(0);
        assertEquals(1, sent("notifyPurchase").size());
        startBilling("vpn_week");
        // The token differs from the owned t2 only in case. The recheck still matches it and
        // reports t2 a second time.
        GooglePayBillingClient.newInstance("{\"order_id\":\"9\",\"purchaseToken\":\"T2\"}", true);
        host.step(0);
        assertEquals(2, sent("notifyPurchase").size());
        assertTrue(sent("notifyPurchase").get(1).contains("\"purchaseToken\":\"t2\""));
    }

    /**
     * Records each handlePurchase call as text, so the test can compare the order and arguments of
     * calls through both overloads.
     */
    private static class Handler implements IPurchaseHandler {
        final List<String> calls = new ArrayList<>();

        public void handlePurchase(Purchase purchase) {
            calls.add(purchase.getPurchaseToken());
        }

        public void handlePurchase(boolean notPurchase, String data, boolean isAcknowledge) {
            calls.add(notPurchase + " " + data + " " + isAcknowledge);
        }
    }

    @Test
    public void purchaseAlreadyFindsTheProductIgnoringCaseOrSaysNotPurchased() throws Exception {
        Purchase month = purchase("VPN_Month", "t1", Purchase.PurchaseState.PURCHASED);
        Handler handler = new Handler();
        // A duplicated match gives a single call, and the mixed-case product id still matches. A
        // match yields false, the purchase JSON, true. Both no match and an error result yield
        // true, the product id, false.
        new PurchaseAlready("vpn_month", handler).onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), asList(month, month));
        new PurchaseAlready("vpn_year", handler).onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), singletonList(month));
        new PurchaseAlready("vpn_month", handler).onQueryPurchasesResponse(new BillingResult(BillingResponseCode.ERROR), singletonList(month));
        assertEquals(asList("false " + month.getOriginalJson() + " true", "true vpn_year false", "true vpn_month false"), handler.calls);
    }

    @Test
    public void purchaseUpdateHandsOnTheTokensPurchasesOrAllForNoToken() throws Exception {
        List<Purchase> purchases = asList(purchase("a", "Tok-1", 1), purchase("b", "tok-2", 1));
        Handler handler = new Handler();
        // A token that matches ignoring case hands on only that purchase. A null token hands on
        // every purchase in order, and an error result hands on none.
        new PurchaseUpdate("TOK-2", handler).onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
        new PurchaseUpdate(null, handler).onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
        new PurchaseUpdate(null, handler).onQueryPurchasesResponse(new BillingResult(BillingResponseCode.ERROR), purchases);
        assertEquals(asList("tok-2", "Tok-1", "tok-2"), handler.calls);
    }
}
