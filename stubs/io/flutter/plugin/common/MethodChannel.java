// Stand-in for the Flutter engine's MethodChannel: the engine is a host program that no registry
// serves, so this holds only what the plug-in calls.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // Flutter wraps the handler in a codec; here stored as is.
        messenger.setHandler(name, handler);
    }

    /** Handles the method calls that arrive on the channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one method call, handed back to the Dart side. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
