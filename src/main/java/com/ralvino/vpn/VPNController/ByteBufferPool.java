/*
 * Allocates a new 32767-byte heap buffer on every call; none are reused.
 */
package com.ralvino.vpn.VPNController;

import java.nio.ByteBuffer;

public class ByteBufferPool {

    private static final int BUFFER_SIZE = 32767;

    public static ByteBuffer acquire() {
        return ByteBuffer.allocate(BUFFER_SIZE);
    }

}
