/*
 * Checks queried purchases for one product id and makes exactly one handler call per response. On
 * the first case-insensitive match it passes that purchase's JSON with isAcknowledge true.
 * Otherwise, including on a non-OK response, it passes notPurchase true with the product id
 * itself.
 */
package com.ralvino.vpn.billing;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public class PurchaseAlready implements PurchasesResponseListener {

    String productId;
    IPurchaseHandler handler;

    public PurchaseAlready(String productId,IPurchaseHandler handler){
        this.productId=productId;
        this.handler=handler;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            for (Purchase purchase:list){
                for (String pro : purchase.getProducts()){
                    // Returning here skips the not-purchased call below, so a match never produces
                    // two handler calls.
                    if (pro.equalsIgnoreCase(productId)){
                        //continue purchase
                        handler.handlePurchase(false,purchase.getOriginalJson(),true);
                        return;
                    }
                }
            }
            //not continue purchase
        }

        handler.handlePurchase(true,productId,false);
    }
}
