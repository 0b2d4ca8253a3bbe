/*
 * Relays a received broadcast as an in-process local broadcast with action
 * KEY_NOTIFICATION_DISCONNECT, which MainActivity turns into a VPN disconnect.
 */
package com.ralvino.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationClickReceiver extends BroadcastReceiver {

    public static final String KEY_NOTIFICATION_DISCONNECT = "KEY_NOTIFICATION_DISCONNECT";
    @Override
    public void onReceive(Context context, Intent intent) {
         // Intents with isFromReceiver set to true are dropped; a missing extra counts as false,
         // so the disconnect is relayed.
         boolean isDisconnectVPN = intent.getBooleanExtra("isFromReceiver",false);
        if (isDisconnectVPN){
            return;
        }
        else{
            Log.e("eror","eee");
            Intent act = new Intent();
            act.setAction(KEY_NOTIFICATION_DISCONNECT);
            LocalBroadcastManager.getInstance(context).sendBroadcast(act);
        }
    }
}
