/*
 * Bridges a Flutter UI and an Android VPN. Calls from Dart arrive on one method channel and are
 * dispatched by name: connect, disconnect, billing, update checks and a TCP reachability probe.
 * Events go back to Dart over the same static channel, always posted to the UI thread: vpnConnect,
 * vpnDisconnect, networkSpeed, networkChange and notifyPurchase. A connect call parses the node
 * address and credentials on a worker thread, stores them in shared preferences and hands them to
 * ConnectingClass.JNIStart. startVpn asks for VPN consent, and onActivityResult then starts
 * SwooshVpnService, the speed thread built at connect time and the timed disconnect. Disconnects
 * come from Dart or from a local broadcast sent by NotificationClickReceiver, and all of them end
 * in onVpnDisConnect.
 */
package com.ralvino.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.ralvino.vpn.JNIConnector.ConnectingClass;
import com.ralvino.vpn.Timer.DisconnectVPNWorker;
import com.ralvino.vpn.VPNController.NetworkThreads.ReadWriteVpnThread;
import com.ralvino.vpn.billing.GooglePayBillingClient;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FlutterActivity {

    /**
     * Must match the channel name used on the Dart side, or no calls reach the handler in
     * configureFlutterEngine.
     */
    private static final String CHANNELNAME = "Android.Dart/ConnectionChannel";
    private AppUpdateManager mAppUpdateManager;
    private Task<AppUpdateInfo> appUpdateInfoTask;
    private InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * Set to AppUpdateType.IMMEDIATE only by the checkUpdate call; registerUpdateListener also
     * passes it and sees the int default 0 until then.
     */
    private int inAppUpdateType;
    /**
     * Set true in onResume and false in onDestroy; pausing the activity does not clear it.
     */
    public static boolean isMainScreenRunning=false;
    boolean isFalse=false;
    /**
     * Device-wide byte totals from TrafficStats, sampled at the start of each connect.
     */
    long mStartRX=0;
    long mStartTX=0;
    boolean isConnected=false;
    int notificationID=101;
    /**
     * Request code for the Play update flow, kept distinct from 0, which onActivityResult treats
     * as the VPN-consent request.
     */
    private int RC_APP_UPDATE=999;
    boolean isFromProtect=false;
    /**
     * Last descriptor passed to protectFD, so onVpnCreate can protect it again when isFromProtect
     * is set.
     */
    int lastFD=435;
    ConnectivityManager.NetworkCallback networkCallback;

    String address,dns1,dns2; //vpn ip address,dns1 address,dns2 address
    /**
     * Created in configureFlutterEngine; every push to Dart goes through this single static
     * instance.
     */
    public static MethodChannel callingMethodChannel;

    /**
     * A fresh, unstarted thread is built for each connect, because a Thread can be started only
     * once. onActivityResult starts it and onDisconnect interrupts it.
     */
    static Thread networkThread = null;
    /**
     * Filled from the user_id argument of the startBilling call.
     */
    public static String userID=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and passes this activity to the native connector.
        ConnectingClass.setEnvValues(this);
    }

    /**
     * Creates the update manager and starts the update-info query. inAppUpdate uses the stored
     * task and registerUpdateListener uses the stored manager, so both depend on this call, which
     * is made once from configureFlutterEngine. The install-state listener reads the status and
     * discards it.
     */
    void CheckForAppUpdate(){
        mAppUpdateManager = AppUpdateManagerFactory.create(this);
         appUpdateInfoTask = mAppUpdateManager.getAppUpdateInfo();
        installStateUpdatedListener = state -> state.installStatus();
        mAppUpdateManager.registerListener(installStateUpdatedListener);
    }

    /**
     * Listens on the task fetched at startup. When an update is available and the requested type
     * is allowed, it launches the Play update flow with RC_APP_UPDATE, and the outcome returns
     * through onActivityResult. A SendIntentException is ignored.
     */
    private void inAppUpdate() {
        try{
            appUpdateInfoTask.addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>() {
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {

                    if (appUpdateInfo.updateAvailability() ==
                            UpdateAvailability.UPDATE_AVAILABLE
                            // For a flexible update, use AppUpdateType.FLEXIBLE
                            && appUpdateInfo.isUpdateTypeAllowed(inAppUpdateType)) {
                        // Request the update.
                        try {
                            mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, inAppUpdateType, MainActivity.this, RC_APP_UPDATE);
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * On each resume, queries update info again. If an immediate update started earlier is still
     * in progress, it relaunches that flow so the user returns to it. The second query's result is
     * read and discarded.
     */
    void registerUpdateListener(){
        try {
            mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    try {
                        mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, inAppUpdateType, MainActivity.this, RC_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            });
            mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> appUpdateInfo.installStatus());
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * On API 21+, watches every network matched by an empty NetworkRequest. onAvailable refreshes
     * the service notification, pushes networkChange "1" and calls the native reader. onLost
     * refreshes the notification and pushes "0". Failures inside the UI-thread runnables are
     * swallowed.
     */
    private void ConnectionCheck() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            // The callback is kept in networkCallback so onDestroy can unregister it.
            connectivityManager.registerNetworkCallback(

                    new NetworkRequest.Builder().build(),

                    networkCallback = new ConnectivityManager.NetworkCallback() {

                        @Override
                        public void onAvailable(@NonNull Network network) {
                            super.onAvailable(network);
                            Log.e("Tag", "active connection");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        SwooshVpnService.vpnService.displayNotification(true);
                                        callingMethodChannel.invokeMethod("networkChange", "1");
                                    }
                                    catch (Exception err){
                                    }
                                }
                            });
                            // Runs on the connectivity callback thread, not on the UI thread, and
                            // runs even if the UI-thread work above failed.
                            ConnectingClass.JNIReadPacket(null,0,5,0);
                        }

                        @Override
                        public void onLost(@NonNull Network network) {
                            super.onLost(network);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        SwooshVpnService.vpnService.displayNotification(false);
                                        callingMethodChannel.invokeMethod("networkChange", "0");
                                    }
                                    catch (Exception err){
                                    }
                                }
                            });


                        }

                    }
            );
        }
    }

    /**
     * Builds a new billing client on each call and checks earlier purchases; it is called at
     * engine setup and for checkBilling.
     */
    void checkIAP(){
        GooglePayBillingClient googlePayBillingClient = new GooglePayBillingClient();
        googlePayBillingClient.setContext(this);
        googlePayBillingClient.ConnectBillingAndCheckOldPurchases();
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        callingMethodChannel=new MethodChannel(flutterEngine.getDartExecutor(), CHANNELNAME);
        // Most branches answer result immediately. onCheckConnection and onConnectEvent answer
        // later from a worker thread, posting the reply through runOnUiThread. Unknown method
        // names get notImplemented.
        callingMethodChannel.setMethodCallHandler(
                (call, result) -> {
                    if (call.method.equals("checkUpdate")){
                        inAppUpdateType= AppUpdateType.IMMEDIATE;
                        inAppUpdate();
                        result.success(null);
                    }
                    else if (call.method.equals("checkVpnState")){
                        result.success(SwooshVpnService.isVPNConnected() ? 1 : 0);
                    }
                    else if (call.method.equals("checkBilling")){
                        checkIAP();
                        result.success(null);
                    }
                    else if (call.method.equals("startBilling")){
                        GooglePayBillingClient.isUserCalled=true;
                        // order_id must arrive as an integer and is stored as text, so 42 becomes
                        // "42" in the JSON passed to startBilling.
                        int orderID=call.argument("order_id");
                        String productID=call.argument("id");
                        userID=call.argument("user_id");
                        try{
                            JSONObject object=new JSONObject();
                            object.put("order_id",String.valueOf(orderID));
                            object.put("product_id",productID);
                            startBilling(object.toString());
                        }
                        catch (Exception err){
                        }
                        // Success is returned whatever happens in startBilling, including when it
                        // throws.
                        result.success(null);
                    }
                    else if (call.method.equals("openVpnSetting")){
                        Log.e("error","  kk ");
                        // Opens the system VPN settings screen by action string; the new-task flag
                        // is set on the intent.
                        Intent intent = new Intent("android.net.vpn.SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        result.success(null);
                    }
                    else if (call.method.equals("onDisconnectEvent")) {
                        onDisconnect();
                        result.success(null);
                    }
                    else if (call.method.equals("onCheckConnection")){
                        // Probes TCP reachability off the main thread, answering 1 if a connection
                        // to address:port opens within 6000 ms and 0 on any exception. The socket
                        // is closed in the finally block in every case.
                        new Thread(new Runnable() {

                            public void run() {
                                Socket s = new Socket();
                                try {
                                    Log.e("error", "************************************************************" + call.argument("port") +"  " + call.argument("address"));
                                    // bind the socket to your local interface
                                    s.bind(new InetSocketAddress(0));
                                    int port = call.argument("port");
                                    InetAddress remoteAddress = InetAddress.getByName(call.argument("address"));
                                    // try to reach the given address within 6 seconds
                                    s.connect(new InetSocketAddress(remoteAddress, port),6000);
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            result.success(1);
                                        }
                                    });
                                } catch (java.io.IOException ioe) {
                                    ioe.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            result.success(0);
                                        }
                                    });

                                }
                                catch (Exception err){
                                    err.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            result.success(0);
                                        }
                                    });
                                }
                                finally {
                                    SwooshVpnService.closeResources(s);
                                }

                            }
                        }).start();

                    }
                    else if (call.method.equals("onConnectEvent")) {
                        // Only built here; it is not started until VPN consent succeeds in
                        // onActivityResult.
                        networkThread = getNetworkThread();
                        new Thread(new Runnable() {

                            public void run() {

                                String credExpire = "";
                                mStartRX = TrafficStats.getTotalRxBytes();
                                mStartTX = TrafficStats.getTotalTxBytes();
                                // Expects JSON shaped like
                                // {"split_tunneling_apps":[{"app_name":...}]}. If parsing fails
                                // before appList is replaced, the previous list stays. A failure
                                // partway through the loop keeps the names read so far.
                                String apps=call.argument("apps");

                                try{
                                    JSONObject appJson=new JSONObject(apps);
                                    JSONArray data=appJson.getJSONArray("split_tunneling_apps");
                                    SwooshVpnService.appList=new ArrayList<>();
                                    for(int i=0;i<data.length();i++){
                                        JSONObject object=data.getJSONObject(i);
                                        String pName=object.getString("app_name");
                                        SwooshVpnService.appList.add(pName);
                                        Log.e("rrrrrrrr","  "+pName);
                                    }
                                }catch (Exception err){
                                }

                                String realIp=null;
                                String user = "";
                                String pass = "";
                                String mid = "";
                                try {


                                    // Read in seconds: onVpnCreate uses it as a WorkManager delay
                                    // in TimeUnit.SECONDS.
                                    DisconnectVPNWorker.remainingTime = call.argument("remainingTime");
                                    Log.e("error","remainingTime "+call.argument("remainingTime"));
                                    String pData=call.argument("pData");
                                    // pData is a JSON string whose node_ip gives the endpoint and
                                    // whose nested "pData" string is stored as credExpire.
                                    JSONObject obj = new JSONObject(pData);
                                    realIp = obj.getString("node_ip");

                                    user = call.argument("username");
                                    pass = call.argument("password");

                                    mid = call.argument("pMid");
                                    credExpire = obj.getString("pData");
                                } catch (JSONException | NullPointerException e) {
                                    e.printStackTrace();
                                }
                                if (realIp == null) {
                                    // Without a node_ip there is nothing to connect to: the
                                    // connect fails, and Flutter is told so.
                                    updateFlutterVPNDisconnect();
                                    MainActivity.this.runOnUiThread(() -> result.error("pData", "no node_ip", null));
                                    return;
                                }

                                isConnected=false;
                                Log.e("error","val "+realIp);
                                String ip = null;
                                int port;
                                try{
                                    port = Integer.parseInt(realIp.substring(realIp.indexOf(":") + 1, realIp.length()));
                                }catch (Exception e){
                                    Log.e("error port",realIp+" -- "+e.toString());
                                    port = 443;
                                }
                                // The host is the text before the first colon, or the whole value
                                // when there is none.
                                ip = realIp.indexOf(":") >= 0 ? realIp.substring(0, realIp.indexOf(":")) : realIp;
                                Log.d("begin_create_udp", ip+":"+port);
                                // Each value is written to shared preferences under its own key
                                // before the native start.
                                SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.SERVER, ip);
                                SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.USER, user);
                                SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.PASSWORD, pass);
                                SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.MID, mid);
                                SharedPreferenceUtil.getInstance(getApplicationContext()).putString(SharedPreferenceUtil.DATA, credExpire);
                                SharedPreferenceUtil.getInstance(getApplicationContext()).putInt(SharedPreferenceUtil.PORT, port);

                                // JNIStart receives the same values stored above. The 85 reply
                                // follows as soon as the call returns, so it does not report an up
                                // tunnel; that is pushed separately as vpnConnect or
                                // vpnDisconnect.
                                ConnectingClass.JNIStart(user, pass, mid, credExpire, ip, port);
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        result.success(85);
                                    }
                                });
                            }
                        }).start();


                    }
                    else {
                        result.notImplemented();
                    }
                }
        );
        // Runs after the handler is registered. inAppUpdate and registerUpdateListener rely on the
        // fields that CheckForAppUpdate sets here, and initBroadcastActions pairs with the
        // unregister in onDestroy.
        checkIAP();
        ConnectionCheck();
        CheckForAppUpdate();
        initBroadcastActions();
    }

    /**
     * Reached from Dart's onDisconnectEvent and from DisconnectReceiver. The interrupt ends the
     * speed thread's sleep loop, then onVpnDisConnect tears down the tunnel. Exceptions are
     * swallowed.
     */
    void onDisconnect(){
        Log.e("error","  kk dd");
        try{
            isConnected=false;
            networkThread.interrupt();
            onVpnDisConnect();
        }catch (Exception err){

        }
    }

    /**
     * Keeps ip, dns1 and dns2 in fields for onActivityResult. VpnService.prepare returns an intent
     * when user consent is still needed and null when it is already granted. In the null case,
     * onActivityResult is called directly with request 0 and RESULT_OK, so both paths share the
     * same start code. Parse errors are only logged.
     */
    public void startVpn(String object){
        Log.d("onstartVpn", object);
        isFromProtect=false;
        try {
            JSONObject obj = new JSONObject(object);
            address = obj.getString("ip");
            dns1 = obj.getString("dns1");
            dns2 = obj.getString("dns2");
            Intent credent = VpnService.prepare(MainActivity.this);
            if (credent != null) {
                startActivityForResult(credent, 0, null);
            } else {
                onActivityResult(0, Activity.RESULT_OK, null);
            }
        } catch (Exception e) {
            Log.e("error","error",e);
        }
    }

    public void onDisconnected() {
        Log.d("onDisconnected", "android");
        onVpnDisConnect();
    }

    /**
     * Passes packet bytes to SwooshVpnService; exceptions are printed and dropped.
     */
    public void writeTun(byte[] bytes) {
        try{
            SwooshVpnService.writeTun(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the descriptor before protecting it, so lastFD is updated even when the protect call
     * throws.
     */
    public void protectFD(int fd){
        lastFD=fd;
        Log.d("protectFD", "android "+fd);
        try{
            SwooshVpnService.protectFD(fd);
        }catch (Exception e){
            Log.d("protectFD error", "android "+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Channel calls are posted to the UI thread because Flutter platform channels must be used on
     * the main thread.
     */
    void updateNetworkSpeed(String data) {
        runOnUiThread(new Runnable() {
            public void run() {
                callingMethodChannel.invokeMethod("networkSpeed",data);
            }
        });
    }

    /**
     * When remainingTime is non-zero, schedules a one-time DisconnectVPNWorker after that many
     * seconds; for example, 3600 disconnects after an hour. The tag lets onVpnDisConnect cancel
     * it. Then vpnConnect is pushed to Dart.
     */
    public void onVpnCreate() {
        isConnected=true;
        Log.e("error","remainingTime "+DisconnectVPNWorker.remainingTime);
        if (DisconnectVPNWorker.remainingTime!=0){
            WorkRequest workRequest= new OneTimeWorkRequest.Builder(DisconnectVPNWorker.class).setInitialDelay(DisconnectVPNWorker.remainingTime, TimeUnit.SECONDS).addTag(DisconnectVPNWorker.WORKER_REQUEST_TAG).build();
            WorkManager.getInstance(this).enqueue(workRequest);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                callingMethodChannel.invokeMethod("vpnConnect",null);
            }
        });
        if (isFromProtect){
            protectFD(lastFD);
            isFromProtect=false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isMainScreenRunning=true;
        // Each resume rechecks for an immediate update left in progress.
        registerUpdateListener();
    }

    public void notifyPurchase(String body) {
        runOnUiThread(new Runnable() {
            public void run() {
                try{
                    // Failures on the channel are swallowed so a purchase notice cannot crash the
                    // UI thread.
                    callingMethodChannel.invokeMethod("notifyPurchase",body);
                }
                catch (Exception err){

                }
            }
        });
    }

    public void updateFlutterVPNDisconnect() {
        // Cancels the notification with id 101 and pushes vpnDisconnect. It is used by teardown, a
        // connect without node_ip and refused VPN consent.
        NotificationManagerCompat.from(getApplicationContext()).cancel(notificationID);
        runOnUiThread(new Runnable() {
            public void run() {
                callingMethodChannel.invokeMethod("vpnDisconnect",null);
            }
        });
    }

    /**
     * The native stop and service shutdown run on a background thread. The timer cancel and the
     * Flutter notice happen right away, so Dart may hear vpnDisconnect before the stop finishes.
     */
    public void onVpnDisConnect() {
        Log.e("error","dis");
        new Thread(new Runnable() {
            public void run() {
                try {
                    ConnectingClass.JNIStop();
                    SwooshVpnService.disconnectVPN();
                } catch (Exception e) {
                    Log.e("error","dis",e);
                }
            }
        }).start();
        WorkManager.getInstance(this).cancelAllWorkByTag(DisconnectVPNWorker.WORKER_REQUEST_TAG);
        updateFlutterVPNDisconnect();
    }


    //BILLING
    void startBilling(String data){
        // Null data does nothing, and a null client from newInstance is also ignored. An already
        // connected client gets createAndConnectBillingClient(true); otherwise the client connects
        // and then starts billing.
        if (data==null){
            return;
        }
        GooglePayBillingClient googlePayBillingClient = GooglePayBillingClient.newInstance(data,this);
        if (googlePayBillingClient==null){
            return;
        }
        if (googlePayBillingClient.isBillingConnected()){
            googlePayBillingClient.createAndConnectBillingClient(true);
        }
        else{
            googlePayBillingClient.connectAndStartBilling();
        }
    }

    void sendListOfInstallApp(List<AppModel> appModelList){
        runOnUiThread(new Runnable() {
            public void run() {
                // The list is handed to the channel codec as is.
                callingMethodChannel.invokeMethod("installAppList",appModelList);
            }
        });
    }

    private boolean isSystemPackage(PackageInfo pkgInfo) {
        // True when the FLAG_SYSTEM bit is set in the package's application flags.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("error","error "+resultCode+" request "+requestCode);
        // Update-flow results only show a toast. The VPN check below runs as well, but it acts
        // only for request code 0.
        if (requestCode ==RC_APP_UPDATE) {
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "App download starts...", Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "App download canceled.", Toast.LENGTH_LONG).show();
            } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                Toast.makeText(this, "App download failed.", Toast.LENGTH_LONG).show();
            }
        }
        // The VPN start runs only for request code 0, and only a refused consent there reports a
        // disconnect to Flutter.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0){
                Intent intent = SwooshVpnService.getVpnServiceIntent(address.split(":")[0],dns1,dns2,MainActivity.this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                }else{
                    startService(intent);
                }
                // Needs the unstarted thread built by the preceding onConnectEvent. Starting a
                // thread that was already started throws IllegalThreadStateException.
                networkThread.start();
                onVpnCreate();
            }
        } else if (requestCode == 0) {
            updateFlutterVPNDisconnect();
        }
    }


    /**
     * Returns an unstarted thread. The byte counters are static fields on ReadWriteVpnThread,
     * which this loop resets and reads.
     */
    Thread getNetworkThread(){
        return new Thread(new Runnable() {
            public void run() {
                try {
                    java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance();
                    nf.setMinimumFractionDigits(2);
                    nf.setMaximumFractionDigits(2);
                    // Both counters are zeroed, then read after a one-second sleep, so each value
                    // is bytes per second. For example, 2048 bytes gives "2.00 KB/s". The number
                    // format follows the default locale, so the decimal separator may be a comma.
                    while (true) {
                        ReadWriteVpnThread.downloadBytes = 0;
                        ReadWriteVpnThread.uploadBytes = 0;
                        Thread.sleep(1000);
                        float uploadKb = ReadWriteVpnThread.uploadBytes / (1024f);
                        float downloadKb = ReadWriteVpnThread.downloadBytes / (1024f);
                        JSONObject speedObj = new JSONObject();
                        speedObj.put("download", nf.format(downloadKb) + " KB/s");
                        speedObj.put("upload", nf.format(uploadKb) + " KB/s");
                        updateNetworkSpeed(speedObj.toString());

                    }
                } catch (Exception err) {
                    // interrupted on disconnect: stop reporting speed
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the disconnect receiver, the network callback and the update listener
        // registered during engine setup. A failure while removing the update listener is ignored.
        isMainScreenRunning=false;
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(disconnectReceiver);
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        try{
            mAppUpdateManager.unregisterListener(installStateUpdatedListener);
        }
        catch (Exception err){
        }
    }

    /**
     * An inner class so it can call this activity's onDisconnect. It receives the local broadcast
     * that NotificationClickReceiver sends.
     */
    class DisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("error","gggg");
            onDisconnect();
        }
    }
    /**
     * One instance is kept so that the same receiver is registered in initBroadcastActions and
     * unregistered in onDestroy.
     */
    DisconnectReceiver disconnectReceiver=new DisconnectReceiver();

    /**
     * Listens only for KEY_NOTIFICATION_DISCONNECT, through LocalBroadcastManager, so the
     * broadcast stays inside the app process.
     */
    private void initBroadcastActions() {
        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction(NotificationClickReceiver.KEY_NOTIFICATION_DISCONNECT);
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(disconnectReceiver, networkIntentFilter);
    }
}
