// Stand-in for Flutter's binary messenger: the Dart side (a runner or a test) calls the platform's
// channel handlers through call(), and hears every invokeMethod through the Dart listener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);
    }

    public DartListener dartListener;
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /**
     * Flutter's BinaryMessenger is an interface that carries encoded ByteBuffers. Here the handler
     * gets the raw argument directly, and a channel with no handler answers notImplemented.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
