// Stand-in for Flutter's MethodChannel: a named channel between the platform and the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /**
     * Arguments are passed on as the same object, without Flutter's StandardMethodCodec encoding,
     * so values the codec would reject get through here; with no Dart listener the call is
     * dropped.
     */
    public void invokeMethod(String method, Object arguments) {
        if (messenger.dartListener != null) {
            messenger.dartListener.onInvoke(name, method, arguments);
        }
    }
}
