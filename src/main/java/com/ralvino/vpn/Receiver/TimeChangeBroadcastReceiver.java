/*
 * Stops the native session and then the VPN service whenever this receiver gets a broadcast,
 * whatever the intent holds; failures are logged, not rethrown.
 */
package com.ralvino.vpn.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralvino.vpn.JNIConnector.ConnectingClass;
import com.ralvino.vpn.SwooshVpnService;

public class TimeChangeBroadcastReceiver extends BroadcastReceiver {

    public static final String KEY_NOTIFICATION_DISCONNECT = "KEY_NOTIFICATION_DISCONNECT";


    @Override
    public void onReceive(Context context, Intent intent) {

        /**
         * Disconnect when date time change
         */
        try {
            // Both calls share one try, so if JNIStop throws, disconnectVPN is skipped.
            ConnectingClass.JNIStop();
            SwooshVpnService.disconnectVPN();
        } catch (Exception e) {
            Log.e("error", "dis", e);
        }

        Log.e("eror", "eee time set");
    }
}
