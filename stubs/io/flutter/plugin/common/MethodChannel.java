// Stand-in for the Flutter engine's MethodChannel: the engine is a host program that no registry
// serves, so this holds only what the plug-in calls.
package io.flutter.plugin.common;

public class MethodChannel {
    /** The answer to one method call, handed back to the Dart side. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
