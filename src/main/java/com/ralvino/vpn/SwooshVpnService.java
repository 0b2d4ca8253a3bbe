/*
 * Runs the device-side VPN. On creation it establishes a TUN interface that routes all IPv4
 * traffic, then hands the interface's file descriptor to a ReadWriteVpnThread on a single-thread
 * executor, together with the queue of packets bound for the device. It then marks the status
 * connected, goes foreground with a notification and calls ConnectingClass.JNIReadPacket.
 * Configuration (address, DNS, excluded apps, activity) arrives through static fields that
 * getVpnServiceIntent sets before the service starts. The static helpers writeTun, protectFD and
 * disconnectVPN reach the live instance through vpnService. Teardown goes through cleanup, which
 * closes the interface and marks the status disconnected.
 */
package com.ralvino.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ralvino.vpn.JNIConnector.ConnectingClass;
import com.ralvino.vpn.VPNController.NetworkThreads.ReadWriteVpnThread;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class SwooshVpnService extends VpnService {


    private static final String TAG = "My vpn";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Package names kept out of the tunnel. They are read only when setupVPN establishes the
     * interface.
     */
    public static ArrayList<String> appList;
    enum Status {
        eIdeal,
        eConnecting,
        eConnected,
        eDisconnecting,
        eDisconnected,
    }

    enum ConnectionType {
        UDP,
        TCP
    }

    /**
     * Shared status that isVPNConnected reads. setVPNFlow sets it to eConnected and cleanup sets
     * it to eDisconnected.
     */
    public static Status vpnStatus = Status.eIdeal;

    public static String VPN_ADDRESS;
    public static String VPN_DNS1;
    public static String VPN_DNS2;

    /**
     * With the prefix length 0 passed to addRoute, this route covers every IPv4 address.
     */
    private static final String VPN_ROUTE = "0.0.0.0"; // Intercept everything
    public static MainActivity activity;
    private ExecutorService executorService;
    private BlockingQueue<ByteBuffer> deviceToNetworkQueue;
    private BlockingQueue<ByteBuffer> networkToDeviceQueue;
    private ParcelFileDescriptor vpnInterface = null;
    private PendingIntent pendingIntent;
    public static boolean isUPDWorking = false;
    public static ConnectionType vpnConnectionType;
    static Thread ReadThread;

    /**
     * Assigned in onCreate. The static helpers dereference it, so calling them before the service
     * is created throws NullPointerException.
     */
    public static SwooshVpnService vpnService;

    @Override
    public void onCreate() {
        super.onCreate();
        vpnService = this;

        // When the main screen is not running, the flow runs on a background thread and its
        // exceptions are only logged. Otherwise it runs on the thread that created the service,
        // and exceptions propagate out of onCreate.
        if(MainActivity.isMainScreenRunning == false){

            // Binds the preference singleton to the application context before setupVPN writes to
            // it.
            SharedPreferenceUtil.getInstance(this.getApplicationContext());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "Service");
                    try{
                        setVPNFlow();

                    }catch (Exception e){
                        Log.e("error", "error" , e);
                    }
                }
            }).start();

        }else{
            setVPNFlow();
        }




    }

    ScheduledExecutorService executor;

    /**
     * setupVPN must run first, because vpnInterface has to exist before its file descriptor is
     * read. If establish returned null, getFileDescriptor throws here. Both queues hold at most
     * 1000 buffers. Only networkToDeviceQueue goes to the thread; deviceToNetworkQueue is
     * reachable only through its getter.
     */
    void setVPNFlow(){

            Log.e(TAG, "Started flow");

            setupVPN();

            networkToDeviceQueue = new ArrayBlockingQueue<>(1000);

            executorService = Executors.newFixedThreadPool(1);
            deviceToNetworkQueue = new ArrayBlockingQueue<>(1000);
            executorService.submit(new ReadWriteVpnThread(vpnInterface.getFileDescriptor(), networkToDeviceQueue));

            Log.e(TAG, "Started");
            // The status is set as soon as the thread is submitted, without waiting for it to
            // start reading.
            vpnStatus = Status.eConnected;
            displayNotification(true);
            ConnectingClass.JNIReadPacket(null,0,4,0);
    }



    /**
     * Below API 26 nothing is shown and startForeground is not called. Two channels are
     * registered, but the notification uses the one with id "com.ralvino.vpn". It goes foreground
     * under id 2, so it is separate from NotifyUtil's id 1.
     */
    public void displayNotification(boolean isConnected) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {


            String notificationMessage;

            if (isConnected){
                notificationMessage = "Connected to RalviNo. Tap to manage this.";
            }else{
                notificationMessage = "Connecting to RalviNo. Tap to manage this.";
            }

            String NotifChannel_id = "com.ralvino.vpn.SwooshVpnService";
            String title ="my.service";
            NotificationChannel notifChannel = new NotificationChannel(NotifChannel_id, title, NotificationManager.IMPORTANCE_HIGH);
            String NotifChannel_idInvisible = "com.ralvino.vpn";
            String titleInvisible ="My Background Service";
            NotificationChannel notifChannelInvisible = new NotificationChannel(NotifChannel_idInvisible, titleInvisible, NotificationManager.IMPORTANCE_HIGH);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent openTargetActivityIntent = new Intent(this, MainActivity.class);
            openTargetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);  // Start in a fresh task
            PendingIntent pendingClickIntent = PendingIntent.getActivity(this, 0, openTargetActivityIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationManager.createNotificationChannel(notifChannelInvisible);
            notificationManager.createNotificationChannel(notifChannel);


            Intent disIntent = new Intent(this, NotificationClickReceiver.class);
            disIntent.setAction(NotifyUtil.KEY_NOTIFICATION_CLICK);
            // The Disconnect button broadcasts KEY_NOTIFICATION_CLICK to
            // NotificationClickReceiver.
            PendingIntent discIntent = PendingIntent.getBroadcast(this,0,disIntent,0);

            // The notification is ongoing and alerts only once, so later updates under the same id
            // do not alert again.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotifChannel_idInvisible).setOngoing(true).setSmallIcon(R.drawable.ic_notifi).setContentTitle(notificationMessage).setOnlyAlertOnce(true).setContentIntent(pendingClickIntent).setPriority(4)
                    .addAction(R.drawable.launch_background, "Disconnect", discIntent);
            startForeground(2, builder.build());
        }

    }

    /**
     * Registers a channel with IMPORTANCE_NONE and private lock-screen visibility, then returns
     * the channel id it was given.
     */
    private String createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    public void setupVPN() {

        try{
            // The interface is built only once, so repeated calls keep the existing one.
            if (vpnInterface == null) {
                Context context = activity;
                if(activity == null){
                    context = getApplicationContext();
                }
                VPN_DNS1 = (VPN_DNS1 == null || VPN_DNS1.equalsIgnoreCase("127.0.0.1")) ? "8.8.4.4" : VPN_DNS1;
                VPN_DNS2 = (VPN_DNS2 == null || VPN_DNS2.equalsIgnoreCase("127.0.0.1")) ? "8.8.8.8" : VPN_DNS2;
                VPN_ADDRESS = (VPN_ADDRESS == null) ? "10.98.0.12" : VPN_ADDRESS;
                pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
                Builder builder = new Builder();
                builder.addAddress(VPN_ADDRESS, 32);
                try {
                    // addDnsServer throws on an invalid address, so a bad DNS value is logged and
                    // skipped instead of aborting setup.
                    builder.addDnsServer(VPN_DNS1);
                } catch (Exception e){
                    Log.d(TAG, "error", e);
                }

                // Makes reads and writes on the tunnel file descriptor block.
                builder.setBlocking(true);

                try {
                    builder.addDnsServer(VPN_DNS2);
                } catch (Exception e){
                    Log.d(TAG, "error", e);
                }
                if(SwooshVpnService.appList != null){
                    for (String app : SwooshVpnService.appList){
                        // An unknown package name throws PackageManager.NameNotFoundException,
                        // which the outer catch handles by exiting.
                        builder.addDisallowedApplication(app);
                        Log.e("error"," app :  "+app);
                    }
                }

                // The resolved values, fallbacks included, are saved to preferences.
                SharedPreferenceUtil.getInstance(context).putString(SharedPreferenceUtil.VPN_DNS_1, VPN_DNS1);
                SharedPreferenceUtil.getInstance(context).putString(SharedPreferenceUtil.VPN_DNS_2, VPN_DNS2);
                SharedPreferenceUtil.getInstance(context).putString(SharedPreferenceUtil.ADDRESS, VPN_ADDRESS);

                builder.addRoute(VPN_ROUTE, 0);
                builder.setMtu(1499);
                vpnInterface = builder.setSession("RalviNo").setConfigureIntent(pendingIntent).establish();
            }
        }catch (Exception e){
            Log.e(TAG, "error", e);
            // Any failure while building the interface ends the whole process.
            System.exit(0);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Started start command " );

        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // reruns the flow using whatever static values remain.
        return START_STICKY;
    }

    /**
     * Any exception is swallowed, for example when activity is null, in which case
     * updateFlutterVPNDisconnect is not reached.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Stopped");
        try {
            executorService.shutdownNow();
            cleanup();
            activity.updateFlutterVPNDisconnect();
        } catch (Exception e) {

        }
    }

    /**
     * The queues are set to null, so writeTun throws NullPointerException if it is called after
     * this.
     */
    public void cleanup() {
        deviceToNetworkQueue = null;
        networkToDeviceQueue = null;
        if (executorService != null) {
            executorService.shutdownNow();
        }
        closeResources(vpnInterface);
        vpnStatus = Status.eDisconnected;
        if(executor != null){
            executor.shutdown();
        }
    }

    public boolean isKillEnable() {
        return false;
    }

    public static boolean isVPNConnected() {
        return (vpnStatus == Status.eConnected);
    }

    public BlockingQueue<ByteBuffer> getNetworkToDeviceQueue() {
        return networkToDeviceQueue;
    }

    public BlockingQueue<ByteBuffer> getDeviceToNetworkQueue() {
        return deviceToNetworkQueue;
    }

    /**
     * Null entries are skipped and IOException from close is ignored, so each remaining resource
     * is still attempted.
     */
    public static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * The static fields must be set before the service starts, because setupVPN reads them. A null
     * DNS or address is replaced by the fallbacks there.
     */
    public static Intent getVpnServiceIntent(String address, String dns1, String dns2, MainActivity activity){
        SwooshVpnService.VPN_ADDRESS = address;
        VPN_DNS1 = dns1;
        VPN_DNS2 = dns2;
        SwooshVpnService.activity = activity;
        return new Intent(activity, SwooshVpnService.class);
    }

    public static void writeTun(byte[] data) {
        ByteBuffer writeBuffer = ByteBuffer.wrap(data);
        // wrap shares the caller's array without copying it. offer does not block: when 1000
        // buffers are already queued, the packet is dropped and the false result is ignored.
        vpnService.getNetworkToDeviceQueue().offer(writeBuffer);
    }

    public static void protectFD(int fd) {
        // Exempts the socket from the tunnel so its own traffic is not routed back into the VPN.
        // The boolean result of protect is ignored.
        vpnService.protect(fd);
    }

    public static void disconnectVPN() {

        if(vpnService != null){
            vpnService.cleanup();
            vpnService.stopForeground(true);
            // stopSelf leads to onDestroy, which runs the executor shutdown and cleanup steps a
            // second time.
            vpnService.stopSelf();
        } else {
            Log.e("error", "vpnService null");
        }
    }
}
