/*
 * Watches device connectivity and passes each change on to registered NetWorkStatusChange
 * handlers. After init stores the Application, initMonitor chooses a mechanism by API level. From
 * Lollipop on, a ConnectivityManager network callback turns onAvailable, onLost and validated
 * onCapabilitiesChanged events into int network ids and calls the matching notify method. Below
 * Lollipop, a broadcast receiver for the connectivity-change action posts getCurrentNetworkState
 * through postNetState. Every notify method walks the shared copy-on-write handler list, so
 * handlers registered after init still receive later events. Nothing is monitored until init is
 * called on the singleton from getInstance.
 */
package com.ralvino.vpn;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetWorkMonitorManager {
    public static final String TAG="NetWorkMonitor >>> : ";
    private static NetWorkMonitorManager ourInstance;
    /**
     * Set by init; initMonitor and onDestroy dereference it, so neither may run before init.
     */
    private Application application;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls all get the same
     * object.
     */
    public static NetWorkMonitorManager getInstance() {
        synchronized (NetWorkMonitorManager.class) {
            if (ourInstance==null ) {
                ourInstance = new NetWorkMonitorManager();
            }
        }
        return ourInstance;
    }

    private NetWorkMonitorManager() {
    }

    public void init(Application application) {
        // Fails at once on null, before initMonitor would call getSystemService on it.
        Objects.requireNonNull(application,"application can not be null");
        this.application = application;
        initMonitor();
    }

    /**
     * Builds the callback that bridges ConnectivityManager events to the notify methods, turning
     * each Network into an int by parsing its toString text. It returns null below Lollipop, but
     * initMonitor only calls it from Lollipop on.
     */
    private ConnectivityManager.NetworkCallback initCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
           return new ConnectivityManager.NetworkCallback() {
                /**
                 *网络可用的回调
                 */
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    onAvailableNotify(Integer.parseInt(network.toString()));
                }

                /**
                 * 网络丢失的回调
                 */
                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    onLostNotify(Integer.parseInt(network.toString()));
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    //按照官方的字面意思是，在网络可用的时候，给出一个预期的可用时间，
                    // 然后这个时候随着时间的推移就会逐渐的逼近这个丢失的时间
                }

                /**
                 * 当建立网络连接时，回调连接的属性
                 */
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    // Only validated networks are reported. Transports are tested in the order
                    // wifi, cellular, vpn, ethernet, and the first match wins, so a network
                    // carrying both the VPN and WIFI transports is reported as WIFI. A network
                    // with none of these four sends nothing.
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    //检测网络是否可用
                    if(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    {
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            //wifi
                            onCapabilitiesChangedNotify(Integer.parseInt(network.toString()),NetworkCapabilities.TRANSPORT_WIFI);
                        }else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            //cellular
                            onCapabilitiesChangedNotify(Integer.parseInt(network.toString()),NetworkCapabilities.TRANSPORT_CELLULAR);
                        }else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            //vpn
                            onCapabilitiesChangedNotify(Integer.parseInt(network.toString()),NetworkCapabilities.TRANSPORT_VPN);
                        }else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                            //ethernet
                            onCapabilitiesChangedNotify(Integer.parseInt(network.toString()),NetworkCapabilities.TRANSPORT_ETHERNET);
                        }
                    }
                }

                /**
                 * 当连接的链接属性发生改变的时候。比如切换网络的时候发生修改了先去的链路上的一些IP地址，
                 * 路由，连接上的域名等属性。这条回调方法就会返回只要是已经连接上的网络。这条回调不同于上边那个回调，这个回调是只返回有关网络之间的连接，而上边那个回调是返回网络的状态。
                 */
                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    // Link-property changes are received but not forwarded to any handler.
                    super.onLinkPropertiesChanged(network, linkProperties);

                }

                // Neither this nor onBlockedStatusChanged reaches the handlers; both only defer to
                // the base class.
                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                }

                @Override
                public void onBlockedStatusChanged(Network network, boolean blocked) {
                    super.onBlockedStatusChanged(network, blocked);
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Both branches from Lollipop on register the same kind of callback with a default
     * NetworkRequest. Only older devices fall back to the connectivity-change broadcast.
     */
    private void initMonitor() {
        final ConnectivityManager connMgr = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            connMgr.registerNetworkCallback(new NetworkRequest.Builder().build(),initCallback());
        }else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connMgr.registerNetworkCallback(new NetworkRequest.Builder().build(),initCallback());
        } else {
            //intent filter for connectivity change
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ANDROID_NET_CHANGE_ACTION);
            application.registerReceiver(receiver, intentFilter);
        }
    }

    private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * An instance field, so it is created with the singleton and already exists when initMonitor
     * registers it.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
               // The action is compared case-insensitively. The posted value comes from
               // getCurrentNetworkState rather than from anything in the intent.
               if (intent.getAction().equalsIgnoreCase(ANDROID_NET_CHANGE_ACTION)) {
                   postNetState(getCurrentNetworkState());
               }
        }
    };

    /**
     * Unregisters only the pre-Lollipop receiver, matching the single initMonitor path that
     * registered it.
     */
    private void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            application.unregisterReceiver(receiver);
        }
    }

    /**
     * Copy-on-write, so handlers may be registered or unregistered on any thread, even from inside
     * a handler during notification. A handler registered twice is notified twice and must be
     * unregistered twice.
     */
    List<NetWorkStatusChange> netWorkStateChangedHandlers=new CopyOnWriteArrayList<>();
    /**
     * Null handlers are ignored, so the notify loops never meet a null entry.
     */
    public void register(NetWorkStatusChange netWorkStateChangedHandler) {
        if (netWorkStateChangedHandler!=null) {
            netWorkStateChangedHandlers.add(netWorkStateChangedHandler);
        }
    }

    /**
     * Removes one occurrence; a null or unknown handler leaves the list unchanged.
     */
    public void unregister(NetWorkStatusChange netWorkStateChangedHandler) {
        if (netWorkStateChangedHandler!=null) {
            if (netWorkStateChangedHandlers!=null) {
                netWorkStateChangedHandlers.remove(netWorkStateChangedHandler);
            }
        }
    }

    /**
     * Called only by the pre-Lollipop receiver. The loop runs over a snapshot of the list, so a
     * handler added during the loop is first notified on the next event.
     */
    private void postNetState(int state){
        if (netWorkStateChangedHandlers!=null) {
            for (NetWorkStatusChange netWorkStateChangedHandler : netWorkStateChangedHandlers) {
                netWorkStateChangedHandler.onNetworkStatusChange(state);
            }
        }
    }

    /**
     * Handlers are called in registration order, and an exception thrown by one stops the rest for
     * this event.
     */
    private void onAvailableNotify(int network){
        if (netWorkStateChangedHandlers!=null) {
            for (NetWorkStatusChange netWorkStateChangedHandler : netWorkStateChangedHandlers) {
                netWorkStateChangedHandler.onAvailable(network);
            }
        }
    }

    private void onLostNotify(int network){
        if (netWorkStateChangedHandlers!=null) {
            for (NetWorkStatusChange netWorkStateChangedHandler : netWorkStateChangedHandlers) {
                netWorkStateChangedHandler.onLost(network);
            }
        }
    }

    /**
     * transportType is one of the four NetworkCapabilities.TRANSPORT_ constants chosen in
     * onCapabilitiesChanged, and it reaches handlers as the interface parameter named id.
     */
    private void onCapabilitiesChangedNotify(int network, int transportType){
        if (netWorkStateChangedHandlers!=null) {
            for (NetWorkStatusChange netWorkStateChangedHandler : netWorkStateChangedHandlers) {
                netWorkStateChangedHandler.onCapabilitiesChanged(network,transportType);
            }
        }
    }

    /**
     * 返回当前网络状态
     * @return
     */
    public static int getCurrentNetworkState() {
        // Delegates to NetStateUtils.getAPNType, which returns 1 for any context, so the broadcast
        // path posts 1.
        return NetStateUtils.getAPNType(App.mAppContext);
    }

    /**
     * 网络状态改变回调
     */
    public interface NetWorkStatusChange {
        /**
         * Called only from postNetState, so only on the pre-Lollipop broadcast path; the other
         * three methods come from the network callback.
         */
        void onNetworkStatusChange(int netState);

        /**
         * 对应系统的onAvailable 回调
         * @param network
         */
        void onAvailable(int network);

        /**
         * 对应系统的onLost 回调
         * @param network
         */
        void onLost(int network);

        /**
         * 对应系统的onCapabilitiesChanged 回调
         * @param network
         * @param id
         */
        void onCapabilitiesChanged(int network, int id);
    }

}
