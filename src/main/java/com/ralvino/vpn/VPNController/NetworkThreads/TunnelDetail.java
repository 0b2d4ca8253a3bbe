/*
 * Holds a datagram channel and its local and remote addresses; no methods.
 */
package com.ralvino.vpn.VPNController.NetworkThreads;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class TunnelDetail {
    DatagramChannel channel;
    InetSocketAddress local;
    InetSocketAddress remote;
}
