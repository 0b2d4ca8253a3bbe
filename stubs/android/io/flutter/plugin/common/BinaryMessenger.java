// Stand-in for the Flutter engine's BinaryMessenger (the engine isn't served): the link that
// method channels use to reach the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, String method, Object arguments);
}
