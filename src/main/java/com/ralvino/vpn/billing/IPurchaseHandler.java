/*
 * Receives purchase results, either as a Purchase or as a flag, a string and an acknowledge flag.
 */
package com.ralvino.vpn.billing;

import com.android.billingclient.api.Purchase;

public interface IPurchaseHandler {

    void handlePurchase(Purchase purchase);

    void handlePurchase(boolean notPurchase,String data,boolean isAcknowledge);
}
