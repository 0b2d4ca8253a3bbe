// Stand-in for the tun device: a Robolectric shadow of VpnService.Builder (named in
// robolectric.properties) that keeps the configuration the service gives it and whose establish()
// hands out one end of a connected loopback datagram pair. The other end, device, is the device's
// side, where the example and the tests write and read IP packets.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.net.VpnService$Builder")
public class ShadowVpnServiceBuilder {

    /** The builder that established the last tun, and the device's side of that tun. */
    public static volatile ShadowVpnServiceBuilder last;
    public static volatile DatagramChannel device;

    @RealObject
    private VpnService.Builder realBuilder;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;
    public String session;
    private DatagramChannel tun;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tun = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        DatagramChannel deviceSide = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        tun.connect(deviceSide.getLocalAddress());
        deviceSide.connect(tun.getLocalAddress());
        Field fd = tun.getClass().getDeclaredField("fd");
        fd.setAccessible(true);
        last = this;
        device = deviceSide;
        return new ParcelFileDescriptor((FileDescriptor) fd.get(tun));
    }
}
