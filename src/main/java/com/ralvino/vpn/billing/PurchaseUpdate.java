/*
 * Forwards queried purchases to an IPurchaseHandler, filtered by purchase token when one is given.
 */
package com.ralvino.vpn.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public class PurchaseUpdate implements PurchasesResponseListener {

    String token;
    IPurchaseHandler handler;

    public PurchaseUpdate(String token, IPurchaseHandler handler){
        this.token=token;
        this.handler=handler;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        // On a non-OK response the handler is never called, unlike PurchaseAlready, which still
        // reports not purchased.
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            for (Purchase purchase:list){
                // A null token passes every purchase through. Otherwise every purchase whose token
                // matches case-insensitively is passed, and the loop does not stop at the first
                // match.
                if (token!=null) {
                    if (purchase.getPurchaseToken().equalsIgnoreCase(token)){
                        //continue purchase
                        handler.handlePurchase(purchase);
                    }
                }else{
                    handler.handlePurchase(purchase);
                }
            }
        }
    }
}
