// Stand-in for the VPN server at node_ip (the real one isn't here). It listens on 127.0.0.1 for
// the libnative_add stand-in's datagrams (see stubs/native_add.c): a login with a known user and
// the right password gets a tunnel address from its pool and the DNS servers, any other is
// refused. As the network behind the tunnel it answers IPv4 ICMP echo requests and drops other
// packets. It also accepts and closes TCP connections on its port, for the app's reachability check.
// Start: java -cp target/test-classes stubs.VpnServer PORT USER:PASSWORD[,USER:PASSWORD...] DNS1,DNS2
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VpnServer implements Runnable {

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final Map<String, String> accounts = new HashMap<>();
    private final String[] dns;
    private final Map<SocketAddress, String[]> sessions = new HashMap<>();
    private int nextHost = 2;

    public static void main(String[] args) throws IOException {
        new VpnServer(Integer.parseInt(args[0]), args[1], args[2]).run();
    }

    /** Port 0 takes a free port; accounts are user:password pairs split by commas, dns two servers. */
    public VpnServer(int port, String accounts, String dns) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(loopback, port));
        tcp = new ServerSocket(udp.getLocalPort(), 50, loopback);
        for (String account : accounts.split(",")) {
            String[] pair = account.split(":", 2);
            this.accounts.put(pair[0], pair[1]);
        }
        this.dns = dns.split(",");
        log("VPN server on 127.0.0.1:" + getPort());
    }

    /** The lines printed so far, one for each login, refusal, echo and logout. */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private void log(String line) {
        System.out.println(line);
        events.add(line);
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    public void close() throws IOException {
        udp.close();
        tcp.close();
    }

    @Override
    public void run() {
        Thread acceptor = new Thread(() -> {
            while (!tcp.isClosed()) {
                try (Socket ignored = tcp.accept()) {
                    log("reachability check from " + ignored.getRemoteSocketAddress());
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
                byte[] answer = handle(packet.getSocketAddress(), buf, packet.getLength());
                if (answer != null) {
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }
    }

    private byte[] handle(SocketAddress client, byte[] data, int length) {
        String[] session = sessions.get(client);
        switch (length > 0 ? data[0] : 0) {
            case 'L':
                String[] login = new String(data, 1, length - 1, StandardCharsets.UTF_8).split("\n", -1);
                if (login.length < 2 || !login[1].equals(accounts.get(login[0]))) {
                    log("refused " + login[0] + " from " + client);
                    return new byte[]{'R'};
                }
                if (session == null || !session[0].equals(login[0])) {
                    session = new String[]{login[0], "10.8.0." + nextHost++};
                    sessions.put(client, session);
                }
                log("login " + login[0] + " from " + client + ": " + session[1]);
                String json = "A{\"ip\":\"" + session[1] + "\",\"dns1\":\"" + dns[0] + "\",\"dns2\":\"" + dns[1] + "\"}";
                return json.getBytes(StandardCharsets.UTF_8);
            case 'P':
                return session == null ? null : echoReply(data, length);
            case 'X':
                if (session != null) {
                    sessions.remove(client);
                    log("logout " + session[0]);
                }
                return null;
            default:
                return null;
        }
    }

    /** The reply to an IPv4 ICMP echo request that follows the leading 'P', or null for any other packet. */
    private byte[] echoReply(byte[] data, int length) {
        int header = (data[1] & 0x0f) * 4;
        if (length < 1 + header + 8 || (data[1] & 0xf0) != 0x40 || data[10] != 1 || data[1 + header] != 8) {
            return null;
        }
        byte[] reply = new byte[length];
        System.arraycopy(data, 0, reply, 0, length);
        System.arraycopy(data, 13, reply, 17, 4);
        System.arraycopy(data, 17, reply, 13, 4);
        reply[1 + header] = 0;
        checksum(reply, 11, 1, header);
        checksum(reply, 1 + header + 2, 1 + header, length - 1 - header);
        log("echo " + address(reply, 17) + " -> " + address(reply, 13));
        return reply;
    }

    private static void checksum(byte[] data, int at, int from, int count) {
        data[at] = 0;
        data[at + 1] = 0;
        int sum = 0;
        for (int i = 0; i < count; i += 2) {
            sum += ((data[from + i] & 0xff) << 8) | (i + 1 < count ? data[from + i + 1] & 0xff : 0);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        data[at] = (byte) (~sum >> 8);
        data[at + 1] = (byte) ~sum;
    }

    private static String address(byte[] data, int from) {
        return (data[from] & 0xff) + "." + (data[from + 1] & 0xff) + "." + (data[from + 2] & 0xff) + "." + (data[from + 3] & 0xff);
    }
}
