/*
 * Runs the connect path end to end against a VpnServer started on its own thread before each test,
 * with the tunnel built through ShadowVpnServiceBuilder. Each test connects through onConnectEvent
 * and then checks what reached Dart, the stored preferences, the built tunnel and the server's
 * event log. Several tests check how each way of ending a connection tears things down: a Dart
 * call, the notification action, the timer or a clock change. Another checks how a network loss
 * and its return update Dart, the notification and the engine. After each test the engine is
 * stopped and the server closed, so neither carries over to the next test.
 */
package com.ralvino.vpn;

import android.app.Notification;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralvino.vpn.JNIConnector.ConnectingClass;
import com.ralvino.vpn.Timer.DisconnectVPNWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.ShadowVpnServiceBuilder;
import stubs.VpnServer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connect, traffic and the ways a connection ends, through the engine and the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {

    private final ConnectExample host = new ConnectExample();
    private VpnServer server;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a port, which the connect helpers read back through
        // getPort.
        server = new VpnServer(0, "alice:secret", "127.0.0.1,9.9.9.9");
        new Thread(server).start();
        host.launch();
    }

    @After
    public void stop() throws Exception {
        // JNIStop runs even when the test has already disconnected, so every test ends with the
        // engine stopped.
        ConnectingClass.JNIStop();
        server.close();
    }

    /**
     * apps and pData are sent as JSON text, as Dart encodes them. pData carries node_ip as
     * host:port, and the one app listed is expected to be left out of the tunnel.
     */
    private Object connect(String password, int remainingTime, int port) {
        Map<String, Object> args = new HashMap<>();
        args.put("apps", "{\"split_tunneling_apps\":[{\"app_name\":\"com.example.mail\"}]}");
        args.put("remainingTime", remainingTime);
        args.put("pData", "{\"node_ip\":\"127.0.0.1:" + port + "\",\"pData\":\"2027-01-01\"}");
        args.put("username", "alice");
        args.put("password", password);
        args.put("pMid", "m1");
        return host.call("onConnectEvent", args, 10000);
    }

    private void connect(int remainingTime) {
        assertEquals(85, connect("secret", remainingTime, server.getPort()));
        assertTrue(host.until(() -> host.service != null && host.toDart.contains("vpnConnect null"), 5000));
    }

    /**
     * A full disconnect needs three things: the service destroyed, vpnDisconnect sent to Dart, and
     * the server having logged the logout.
     */
    private boolean disconnected() {
        return host.until(() -> host.service == null && host.toDart.contains("vpnDisconnect null"), 5000)
                && server.events.contains("logout alice");
    }

    /**
     * Collects live threads whose stack has a frame in a nested class ending in WriteVpnThread.
     * Comparing the sets before and after shows whether the writer thread ended.
     */
    private static Set<Thread> writers() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("$WriteVpnThread"))) found.add(thread);
        });
        return found;
    }

    private String notificationTitle() {
        Notification notification = shadowOf(host.service.get()).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void connectStoresTheSettingsBuildsTheTunAndTellsDart() {
        connect(0);
        SharedPreferenceUtil preferences = SharedPreferenceUtil.getInstance(host.activity);
        assertEquals("127.0.0.1", preferences.getString(SharedPreferenceUtil.SERVER));
        assertEquals("alice", preferences.getString(SharedPreferenceUtil.USER));
        assertEquals("secret", preferences.getString(SharedPreferenceUtil.PASSWORD));
        assertEquals("m1", preferences.getString(SharedPreferenceUtil.MID));
        assertEquals("2027-01-01", preferences.getString(SharedPreferenceUtil.DATA));
        assertEquals(server.getPort(), preferences.getInt(SharedPreferenceUtil.PORT));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        // The tunnel gets a single /32 address, a default route covering all IPv4 and an MTU of
        // 1499.
        assertEquals(asList("10.8.0.2/32"), tun.addresses);
        assertEquals(asList("8.8.4.4", "9.9.9.9"), tun.dnsServers);
        assertEquals(asList("0.0.0.0/0"), tun.routes);
        assertEquals(1499, tun.mtu);
        assertEquals("RalviNo", tun.session);
        assertEquals(asList("com.example.mail"), tun.disallowedApplications);
        // The stored DNS servers and address must match what was given to the tunnel builder.
        assertEquals("8.8.4.4", preferences.getString(SharedPreferenceUtil.VPN_DNS_1));
        assertEquals("9.9.9.9", preferences.getString(SharedPreferenceUtil.VPN_DNS_2));
        assertEquals("10.8.0.2", preferences.getString(SharedPreferenceUtil.ADDRESS));
        assertEquals("Connected to RalviNo. Tap to manage this.", notificationTitle());
        assertEquals("Disconnect", shadowOf(host.service.get()).getLastForegroundNotification().actions[0].title);
        assertEquals(1, host.call("checkVpnState", null, 1000));
    }

    @Test
    public void refusedAndUnansweredLoginsEndInVpnDisconnect() throws Exception {
        assertEquals(85, connect("wrong", 0, server.getPort()));
        // A wrong password must produce vpnDisconnect within a second, and the server must log the
        // refusal.
        assertTrue(host.until(() -> host.toDart.contains("vpnDisconnect null"), 1000));
        assertTrue(server.events.stream().anyMatch(line -> line.startsWith("refused alice")));
        // A bound datagram socket that never answers gives a login that gets no reply. toDart is
        // cleared first so that only this attempt's messages are checked. vpnDisconnect is
        // expected by the time the call returns, within its 10000 ms wait.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            host.toDart.clear();
            assertEquals(85, connect("secret", 0, silent.getLocalPort()));
            assertTrue(host.toDart.contains("vpnDisconnect null"));
        }
        host.step(0);
        // Neither attempt may leave a service running or report vpnConnect.
        assertNull(host.service);
        assertFalse(host.toDart.contains("vpnConnect null"));
    }

    @Test
    public void aConnectWithoutNodeIpFailsAtOnce() {
        Map<String, Object> args = new HashMap<>();
        args.put("remainingTime", 0);
        args.put("pData", "{}");
        // Without node_ip the call fails at once with error code pData, and vpnDisconnect is still
        // sent to Dart.
        assertEquals("error pData no node_ip", host.call("onConnectEvent", args, 3000));
        assertTrue(host.toDart.contains("vpnDisconnect null"));
    }

    @Test
    public void anEchoRequestIntoTheTunComesBackAsTheServersReply() throws Exception {
        connect(0);
        byte[] reply = host.ping("10.8.0.1");
        assertEquals(0, reply[20]);
        assertEquals("10.8.0.1", InetAddress.getByAddress(java.util.Arrays.copyOfRange(reply, 12, 16)).getHostAddress());
        assertEquals("10.8.0.2", InetAddress.getByAddress(java.util.Arrays.copyOfRange(reply, 16, 20)).getHostAddress());
        assertTrue(server.events.contains("echo 10.8.0.2 -> 10.8.0.1"));
    }

    @Test
    public void networkSpeedIsReportedEverySecondUntilDisconnect() throws Exception {
        connect(0);
        host.ping("10.8.0.1");
        // The slash appears escaped because the expected text is JSON as JSONObject writes it. The
        // wait lasts up to 3000 ms, long enough for a report after the one ping.
        assertTrue(host.until(() -> host.toDart.stream().anyMatch(sent -> sent.startsWith("networkSpeed")
                && sent.contains("\"download\":\"0.03 KB\\/s\"")), 3000));
        // With a wait of 0, call barely waits for a reply; disconnected() does the real waiting.
        host.call("onDisconnectEvent", null, 0);
        assertTrue(disconnected());
        host.toDart.clear();
        // 2500 ms is longer than two one-second report intervals, yet no networkSpeed may arrive
        // after the disconnect.
        host.until(() -> false, 2500);
        assertFalse(host.toDart.stream().anyMatch(sent -> sent.startsWith("networkSpeed")));
    }

    @Test
    public void onDisconnectEventStopsTheEngineAndTheService() {
        Set<Thread> writersBefore = writers();
        connect(0);
        assertNull(host.call("onDisconnectEvent", null, 1000));
        assertTrue(disconnected());
        assertEquals(0, host.call("checkVpnState", null, 1000));
        // Writer threads started by this connect must all end within 2 s. Threads that were
        // already running before the connect are ignored.
        assertTrue(host.until(() -> writersBefore.containsAll(writers()), 2000));
    }

    @Test
    public void networkLostAndBackReachDartTheNotificationAndTheEngine() {
        connect(0);
        // network(false) calls onLost on every registered callback. Dart gets networkChange 0 and
        // the notification switches to Connecting.
        host.network(false);
        assertTrue(host.toDart.contains("networkChange 0"));
        assertEquals("Connecting to RalviNo. Tap to manage this.", notificationTitle());
        host.network(true);
        assertTrue(host.toDart.contains("networkChange 1"));
        assertEquals("Connected to RalviNo. Tap to manage this.", notificationTitle());
        // The network coming back leads to a second login on the server, within 2 s.
        assertTrue(host.until(() -> server.events.stream().filter(line -> line.startsWith("login alice")).count() == 2, 2000));
    }

    @Test
    public void theNotificationsDisconnectActionDisconnectsUnlessFromTheReceiver() throws Exception {
        connect(0);
        // A broadcast flagged isFromReceiver is ignored; only the notification action's own intent
        // disconnects.
        Intent fromReceiver = new Intent(host.activity, NotificationClickReceiver.class).putExtra("isFromReceiver", true);
        host.activity.sendBroadcast(fromReceiver);
        host.step(0);
        assertFalse(host.toDart.contains("vpnDisconnect null"));
        host.tapDisconnect();
        assertTrue(disconnected());
    }

    @Test
    public void theTimerDisconnectsAfterRemainingTime() {
        connect(60);
        // step moves the main looper's clock, not the wall clock. After 59 of the 60 seconds
        // nothing has happened; 2 more seconds pass the limit.
        host.step(59000);
        assertFalse(host.toDart.contains("vpnDisconnect null"));
        host.step(2000);
        assertTrue(disconnected());
    }

    @Test
    public void theTimerIsLeftUnscheduledForZeroAndCancelledByDisconnect() throws Exception {
        WorkManager workManager = WorkManager.getInstance(host.activity);
        connect(0);
        // remainingTime 0 enqueues no work under the timer's tag.
        assertTrue(workManager.getWorkInfosByTag(DisconnectVPNWorker.WORKER_REQUEST_TAG).get().isEmpty());
        host.call("onDisconnectEvent", null, 0);
        assertTrue(disconnected());
        // The first connect left no work, so the list read below holds only this connect's
        // request.
        connect(60);
        List<WorkInfo> work = workManager.getWorkInfosByTag(DisconnectVPNWorker.WORKER_REQUEST_TAG).get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        host.call("onDisconnectEvent", null, 0);
        // step runs the main looper so the cancellation is processed before the state is read.
        host.step(0);
        assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosByTag(DisconnectVPNWorker.WORKER_REQUEST_TAG).get().get(0).getState());
    }

    @Test
    public void aClockChangeDisconnects() {
        connect(0);
        // ACTION_TIME_CHANGED alone is enough to end the connection.
        host.activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue(disconnected());
    }
}
