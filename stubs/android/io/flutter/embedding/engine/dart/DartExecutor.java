// Stand-in for the Flutter engine's DartExecutor (the engine isn't served). The Dart side (the
// example or a test) calls a channel's handler with callFromDart and hears each invokeMethod from
// Android through its DartListener, one for the process, as there is one Dart side. A second reply
// to a call throws IllegalStateException, as Flutter does.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {

    public interface DartListener {
        void onMethod(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private static volatile DartListener dartListener;

    public static void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        DartListener listener = dartListener;
        if (listener != null) {
            listener.onMethod(channel, method, arguments);
        }
    }

    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        AtomicBoolean replied = new AtomicBoolean();
        handlers.get(channel).onMethodCall(call, new MethodChannel.Result() {
            private void reply() {
                if (replied.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
            }

            @Override
            public void success(Object value) {
                reply();
                result.success(value);
            }

            @Override
            public void error(String code, String message, Object details) {
                reply();
                result.error(code, message, details);
            }

            @Override
            public void notImplemented() {
                reply();
                result.notImplemented();
            }
        });
    }
}
