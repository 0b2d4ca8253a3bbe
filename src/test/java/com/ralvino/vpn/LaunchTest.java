/*
 * Drives MainActivity through ConnectExample's launch, call and step without starting a tunnel. A
 * call returns the channel's reply, or "no reply" once its wait runs out. Two tests change the
 * static update availability before launching and put it back in a finally block, so later tests
 * see no update.
 */
package com.ralvino.vpn;

import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch, and the channel's calls that need no VPN: reachability, VPN settings, the update check. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The host is not launched here. Each test calls launch itself, and some change update
     * availability first.
     */
    private final ConnectExample host = new ConnectExample();

    @Test
    public void launchSetsTheContextAnswersTheChannelAndRegistersTheCallbacks() {
        host.launch();
        assertSame(host.activity.getApplication(), App.mAppContext);
        // With no tunnel running, checkVpnState replies 0; VpnTest expects 1 after a connect.
        assertEquals(0, host.call("checkVpnState", null, 1000));
        ConnectivityManager connectivity = host.activity.getSystemService(ConnectivityManager.class);
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // networkThread is made non-null before the broadcast, as in the destroy test. The two
        // tests then differ only in whether the activity has been destroyed.
        MainActivity.networkThread = new Thread();
        LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent(NotificationClickReceiver.KEY_NOTIFICATION_DISCONNECT));
        // Running the main looper delivers the local broadcast, so the receiver's message to Dart
        // is recorded before the assertion.
        host.step(0);
        assertTrue(host.toDart.contains("vpnDisconnect null"));
    }

    @Test
    public void destroyUnregistersTheDisconnectReceiverAndTheNetworkCallback() {
        host.launch();
        host.screen.destroy();
        ConnectivityManager connectivity = host.activity.getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        // isConnected is set to true so that an unregistered receiver shows: the flag stays true
        // because the broadcast reaches no receiver.
        host.activity.isConnected = true;
        MainActivity.networkThread = new Thread();
        LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent(NotificationClickReceiver.KEY_NOTIFICATION_DISCONNECT));
        host.step(0);
        assertTrue(host.activity.isConnected);
    }

    @Test
    public void onCheckConnectionAnswersOneForAnOpenPortAndZeroForAClosedOne() throws Exception {
        host.launch();
        Map<String, Object> args = new HashMap<>();
        args.put("address", "127.0.0.1");
        // Port 0 lets the system choose a free port. Once the try block closes the socket, the
        // same port refuses connections and the reply becomes 0.
        try (ServerSocket open = new ServerSocket(0)) {
            args.put("port", open.getLocalPort());
            assertEquals(1, host.call("onCheckConnection", args, 8000));
        }
        assertEquals(0, host.call("onCheckConnection", args, 8000));
    }

    @Test
    public void openVpnSettingStartsTheSystemsVpnSettings() {
        host.launch();
        // openVpnSetting replies with a null success. The intent's flags must equal exactly
        // NEW_TASK.
        assertNull(host.call("openVpnSetting", null, 1000));
        Intent settings = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals("android.net.vpn.SETTINGS", settings.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
    }

    @Test
    public void checkUpdateStartsTheImmediateFlowOnlyWhenAnUpdateIsAvailable() {
        host.launch();
        assertNull(host.call("checkUpdate", null, 1000));
        // By default no update is available, so checkUpdate starts no activity for a result.
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_AVAILABLE);
        try {
            // Launching again builds a fresh activity that sees the changed availability, and
            // host.activity now refers to it.
            host.launch();
            host.call("checkUpdate", null, 1000);
        } finally {
            AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_NOT_AVAILABLE);
        }
        // 999 is the request code that onActivityResult reacts to in the next test.
        assertEquals(999, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void theUpdateFlowsResultIsToasted() {
        host.launch();
        // Result codes -1 (RESULT_OK), 0 (RESULT_CANCELED) and any other value, here 1, map to the
        // three toasts. None of them sends vpnDisconnect to Dart.
        host.activity.onActivityResult(999, -1, null);
        assertEquals("App download starts...", ShadowToast.getTextOfLatestToast());
        host.activity.onActivityResult(999, 0, null);
        assertEquals("App download canceled.", ShadowToast.getTextOfLatestToast());
        host.activity.onActivityResult(999, 1, null);
        assertEquals("App download failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(host.toDart.contains("vpnDisconnect null"));
    }

    @Test
    public void onResumeResumesAnUpdateInProgress() {
        // The in-progress state is seen while launch runs onResume, so the update flow restarts
        // without any channel call.
        AppUpdateManager.setUpdateAvailability(UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS);
        try {
            host.launch();
        } finally {
            AppUpdateManager.setUpdateAvailability(UpdateAvailability.UPDATE_NOT_AVAILABLE);
        }
        ShadowActivity.IntentForResult update = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(999, update.requestCode);
    }
}
