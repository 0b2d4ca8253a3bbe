/*
 * Exercises three helpers under Robolectric, one test each: the notification helper's argument
 * checks and the channel it posts on, the network monitor's fan-out of connectivity callbacks to
 * registered handlers, and the preference wrapper's clear, remove and clear-all. Each test reaches
 * its helper through a getInstance singleton. The notification and preference tests also use
 * App.mAppContext, which App.onCreate sets when Robolectric creates the application for the test.
 */
package com.ralvino.vpn;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NotifyUtil, NetWorkMonitorManager and SharedPreferenceUtil as the app's code calls them. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void notifyUtilPostsOnItsChannelOnlyWithTitleContentAndIcon() {
        NotifyUtil notifyUtil = NotifyUtil.getInstance();
        NotificationManager manager = App.mAppContext.getSystemService(NotificationManager.class);
        assertFalse(notifyUtil.sendNotification(null, "content", R.drawable.ic_notifi));
        assertFalse(notifyUtil.sendNotification("title", "content", 0));
        assertFalse(notifyUtil.sendNotification("content"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(notifyUtil.sendNotification("title", "content", R.drawable.ic_notifi));
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("Swoshs_VPN", posted.getChannelId());
        // The channel's id and its user-visible name differ. The channel is expected to exist once
        // the first successful send has returned.
        assertEquals("RalviNo VPN", manager.getNotificationChannel("Swoshs_VPN").getName());
        assertTrue(notifyUtil.setTitle("set title").setIcon(R.drawable.ic_notifi).setPendingIntent(MainActivity.class).sendNotification("more"));
        posted = shadowOf(manager).getNotification(1);
        assertEquals("set title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(posted.contentIntent);
    }

    @Test
    public void netWorkMonitorManagerTellsRegisteredHandlersEachNetworksEvents() {
        NetWorkMonitorManager monitor = NetWorkMonitorManager.getInstance();
        // init rejects a null application with this exact message before it registers any
        // callback.
        NullPointerException error = assertThrows(NullPointerException.class, () -> monitor.init(null));
        assertEquals("application can not be null", error.getMessage());
        Application application = RuntimeEnvironment.getApplication();
        monitor.init(application);
        // init must register exactly one callback. The test then drives that callback directly,
        // standing in for the system, with network ids 7 and 8.
        List<ConnectivityManager.NetworkCallback> callbacks = new ArrayList<>(shadowOf(application.getSystemService(ConnectivityManager.class)).getNetworkCallbacks());
        assertEquals(1, callbacks.size());
        List<String> heard = new ArrayList<>();
        NetWorkMonitorManager.NetWorkStatusChange handler = new NetWorkMonitorManager.NetWorkStatusChange() {
            public void onNetworkStatusChange(int netState) {
                heard.add("state " + netState);
            }

            public void onAvailable(int network) {
                heard.add("available " + network);
            }

            public void onLost(int network) {
                heard.add("lost " + network);
            }

            public void onCapabilitiesChanged(int network, int id) {
                heard.add("capabilities " + network + " " + id);
            }
        };
        monitor.register(handler);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        ConnectivityManager.NetworkCallback callback = callbacks.get(0);
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), capabilities);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        callback.onAvailable(ShadowNetwork.newInstance(7));
        callback.onCapabilitiesChanged(ShadowNetwork.newInstance(7), capabilities);
        callback.onLost(ShadowNetwork.newInstance(7));
        monitor.unregister(handler);
        // This runs after unregister, so network 8's onAvailable must reach no handler.
        callback.onAvailable(ShadowNetwork.newInstance(8));
        // The list holds no "state" entries, so onNetworkStatusChange is not expected to be called
        // for any of these events.
        assertEquals(asList("available 7", "capabilities 7 " + NetworkCapabilities.TRANSPORT_CELLULAR, "lost 7"), heard);
    }

    @Test
    public void sharedPreferenceUtilCleansRemovesAndEmpties() {
        SharedPreferenceUtil preferences = SharedPreferenceUtil.getInstance(App.mAppContext);
        preferences.putString(SharedPreferenceUtil.USER, "alice");
        preferences.putInt(SharedPreferenceUtil.PORT, 443);
        // cleanData stores an empty string instead of deleting the key. get therefore returns ""
        // rather than the default "none", and contains stays true; only remove deletes the key.
        preferences.cleanData(SharedPreferenceUtil.USER);
        assertEquals("", preferences.getString(SharedPreferenceUtil.USER, "none"));
        assertTrue(preferences.contains(SharedPreferenceUtil.USER));
        assertTrue(preferences.remove(SharedPreferenceUtil.USER));
        assertFalse(preferences.contains(SharedPreferenceUtil.USER));
        preferences.putStringList(SharedPreferenceUtil.APPs, new ArrayList<>(asList("com.example.mail", "com.example.maps")));
        assertTrue(preferences.contains(SharedPreferenceUtil.APPs));
        // cleanAll drops every key, including PORT, which was never cleared on its own.
        preferences.cleanAll();
        assertFalse(preferences.contains(SharedPreferenceUtil.PORT));
    }
}
