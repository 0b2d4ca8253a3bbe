/*
 * Moves packets in both directions over one VPN file descriptor: the runnable reads each packet
 * and hands it to native code, while an inner writer thread drains a queue of buffers back into
 * the descriptor. Static counters total the bytes read and written across every instance. When the
 * read loop ends, both channels are closed and the writer is interrupted, so the reader's lifetime
 * bounds the writer's.
 */
package com.ralvino.vpn.VPNController.NetworkThreads;

import android.util.Log;

import com.ralvino.vpn.JNIConnector.ConnectingClass;
import com.ralvino.vpn.SwooshVpnService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;

public class ReadWriteVpnThread implements Runnable {

    private final String TAG = ReadWriteVpnThread.class.getSimpleName();
    private FileDescriptor vpnFileDescriptor;
    private BlockingQueue<ByteBuffer> networkToDeviceQueue;
    /**
     * Only reads that returned more than zero bytes add to this total; it is static and is not
     * reset in this class.
     */
    public static int uploadBytes = 0;
    public static int downloadBytes = 0;

    public ReadWriteVpnThread(FileDescriptor vpnFileDescriptor,
                              BlockingQueue<ByteBuffer> networkToDeviceQueue) {
        this.vpnFileDescriptor = vpnFileDescriptor;
        this.networkToDeviceQueue = networkToDeviceQueue;
    }

    @Override
    public void run() {

        FileChannel vpnInput = new FileInputStream(vpnFileDescriptor).getChannel();
        FileChannel vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();

        // The writer runs on its own thread, so blocking on the queue never stalls reads. It is
        // interrupted when the reader ends.
        Thread writer = new Thread(new WriteVpnThread(vpnOutput, networkToDeviceQueue));
        writer.start();

        try {
            // One 2048-byte buffer serves every read, so native code sees each packet's bytes only
            // until the next read overwrites them.
            ByteBuffer buffer = ByteBuffer.allocate(2048);

            // Loops until the thread is interrupted or read throws an IOException; interrupted()
            // also clears the flag.
            while (!Thread.interrupted()) {

                buffer.clear();

                int readBytes = vpnInput.read(buffer);
                if (readBytes > 0) {
                    uploadBytes += readBytes;
                    // The whole backing array is passed with readBytes as the valid length; after
                    // a 60-byte read, bytes 60 to 2047 still hold older data.
                    byte[] clientData = buffer.array();
                    try {
                        ConnectingClass.JNIReadPacket(clientData, readBytes, 2, 0);
                    } catch (Exception e) {
                        Log.e( "Error", "error", e);
                    }

                }

            }

        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            // The channels close before the writer is interrupted, so a write in progress may
            // fail; the writer logs that and exits once take sees the interrupt.
            SwooshVpnService.closeResources(vpnInput, vpnOutput);
            writer.interrupt();
        }
    }

    class WriteVpnThread implements Runnable {

        FileChannel vpnOutput;
        private BlockingQueue<ByteBuffer> networkToDeviceQueue;

        WriteVpnThread(FileChannel vpnOutput, BlockingQueue<ByteBuffer> networkToDeviceQueue) {
            this.vpnOutput = vpnOutput;
            this.networkToDeviceQueue = networkToDeviceQueue;
        }

        @Override
        public void run() {
            // Loops until interrupted. Any other exception is logged and the next buffer is taken.
            while (true) {
                try {

                    // take blocks until a buffer arrives; an interrupt while waiting ends the
                    // thread through the InterruptedException branch.
                    ByteBuffer buff = networkToDeviceQueue.take();

                    // A write may take only part of the buffer, so it repeats until the buffer is
                    // drained. The downloadBytes total counts only bytes actually written.
                    while (buff.hasRemaining()) {
                        int w = vpnOutput.write(buff);
                        if (w > 0) {
                            downloadBytes += w;
                        }
                    }

                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "WriteVpnThread fail", e);
                }
            }
        }

    }

}
