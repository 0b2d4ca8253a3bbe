/*
 * A WorkManager job that stops the native session and then the VPN service, with both calls in one
 * try so a throw from JNIStop skips the service disconnect.
 */
package com.ralvino.vpn.Timer;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.ralvino.vpn.JNIConnector.ConnectingClass;
import com.ralvino.vpn.SwooshVpnService;

public class DisconnectVPNWorker extends Worker {

    public static int remainingTime = 0;

    public static String WORKER_REQUEST_TAG = "WORKER_REQUEST_TAG";

    public DisconnectVPNWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            ConnectingClass.JNIStop();
            SwooshVpnService.disconnectVPN();
        } catch (Exception e) {
            Log.e("error", "dis", e);
        }

        // Success is returned even after an exception, so WorkManager never retries this job.
        return Result.success();
    }
}
