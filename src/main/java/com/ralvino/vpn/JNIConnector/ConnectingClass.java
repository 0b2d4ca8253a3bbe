/*
 * Binds static methods to a native library loaded when the class initializes, so the first call to
 * any of them triggers the load and fails if the library is missing.
 */
package com.ralvino.vpn.JNIConnector;

public class ConnectingClass {

    static {
        System.loadLibrary("native_add");
    }

    public static native int JNIOnTimer(long time);

    public static native void JNIStop();

    public static native void JNIStart(String user, String password, String mid, String data, String server, int port);

    public static native void JNIReadPacket(byte[] packet, int size, int event, long nativeDataPointer);

    public static native void setEnvValues (Object object);

    public static native void callFromService ();

}
