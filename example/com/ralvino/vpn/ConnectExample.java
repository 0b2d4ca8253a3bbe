package com.ralvino.vpn;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.ShadowVpnServiceBuilder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the Dart side on "Android.Dart/ConnectionChannel" and does the host's part
 * (Android under Robolectric) for MainActivity. It reads one JSON object a line from the file named
 * by -Dexample.input: {"method": ..., "args": {...}} for a channel call (an object or array among
 * the args is sent as its JSON text, as Dart encodes it), or a host step: {"host":"ping","to":...},
 * {"host":"wait","seconds":N}, {"host":"network","available":true|false},
 * {"host":"tapDisconnect"} or {"host":"setClock"}. The tests use its host steps too.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {

    public final List<String> toDart = Collections.synchronizedList(new ArrayList<>());
    public ActivityController<MainActivity> screen;
    public MainActivity activity;
    public ServiceController<SwooshVpnService> service;

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            switch (step.optString("host", "call")) {
                case "call":
                    Map<String, Object> args = new HashMap<>();
                    JSONObject given = step.optJSONObject("args");
                    for (Iterator<String> keys = given == null ? Collections.emptyIterator() : given.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = given.get(key);
                        args.put(key, value instanceof JSONObject || value instanceof JSONArray ? value.toString() : value);
                    }
                    call(step.getString("method"), args, 8000);
                    break;
                case "ping":
                    byte[] reply = ping(step.getString("to"));
                    System.out.println(reply == null ? "no echo reply from " + step.getString("to")
                            : "echo reply from " + step.getString("to") + ", " + reply.length + " bytes");
                    break;
                case "wait":
                    for (long end = System.currentTimeMillis() + step.getLong("seconds") * 1000; System.currentTimeMillis() < end; ) {
                        step(100);
                        Thread.sleep(100);
                    }
                    break;
                case "network":
                    network(step.getBoolean("available"));
                    break;
                case "tapDisconnect":
                    tapDisconnect();
                    break;
                case "setClock":
                    activity.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
                    step(0);
                    break;
            }
        }
    }

    /** Starts the app as Android would, App first, and listens as the Dart side. */
    public void launch() {
        DartExecutor.setDartListener((channel, method, arguments) -> {
            System.out.println("dart <- " + method + " " + arguments);
            toDart.add(method + " " + arguments);
        });
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    /** Calls the channel as Dart does and returns the reply, or "no reply" when none came in the time given. */
    public Object call(String method, Map<String, Object> args, long replyMillis) {
        Object[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().callFromDart("Android.Dart/ConnectionChannel", new MethodCall(method, args),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    public void error(String code, String message, Object details) {
                        reply[0] = "error " + code + " " + message;
                    }

                    public void notImplemented() {
                        reply[0] = "not implemented";
                    }
                });
        until(() -> !"no reply".equals(reply[0]), replyMillis);
        System.out.println("reply " + method + ": " + reply[0]);
        return reply[0];
    }

    /** Does what Android would between steps, the main looper's clock moved on by millis. */
    public void step(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null && consent.requestCode == 0) {
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        if (started != null && SwooshVpnService.class.getName().equals(started.getComponent().getClassName())) {
            service = Robolectric.buildService(SwooshVpnService.class, started).create().startCommand(0, 1);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs Android until the condition holds or the time is up; answers whether it holds. */
    public boolean until(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) return false;
            step(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Writes an echo request from the tunnel address into the tun's device side; returns the reply, or null. */
    public byte[] ping(String to) throws Exception {
        byte[] packet = new byte[28];
        packet[0] = 0x45;
        packet[3] = 28;
        packet[8] = 64;
        packet[9] = 1;
        String from = ShadowVpnServiceBuilder.last.addresses.get(0).split("/")[0];
        System.arraycopy(InetAddress.getByName(from).getAddress(), 0, packet, 12, 4);
        System.arraycopy(InetAddress.getByName(to).getAddress(), 0, packet, 16, 4);
        packet[20] = 8;
        packet[22] = (byte) 0xf7;
        packet[23] = (byte) 0xff;
        ShadowVpnServiceBuilder.device.write(ByteBuffer.wrap(packet));
        DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
        ShadowVpnServiceBuilder.device.socket().setSoTimeout(3000);
        try {
            ShadowVpnServiceBuilder.device.socket().receive(reply);
        } catch (SocketTimeoutException e) {
            return null;
        }
        step(0);
        return Arrays.copyOf(reply.getData(), reply.getLength());
    }

    /** Tells the app's network callbacks that a network was lost or came back. */
    public void network(boolean available) {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (available) {
                callback.onAvailable(ShadowNetwork.newInstance(100));
            } else {
                callback.onLost(ShadowNetwork.newInstance(100));
            }
        }
        step(0);
    }

    /** Taps the Disconnect action of the service's notification. */
    public void tapDisconnect() throws Exception {
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        step(0);
    }
}
