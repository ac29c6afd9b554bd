// Stand-in for the Flutter engine's EventChannel: the engine is a host program that no registry
// serves, so this holds only what the plug-in calls.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Starts and stops the stream when the Dart side listens or cancels. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** The stream of events that the Dart side listens to. */
    public interface EventSink {
        /**
         * Flutter's EventSink also has error and endOfStream.
         */
        void success(Object event);
    }
}
