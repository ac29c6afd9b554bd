// Stand-in for the Flutter engine's EventChannel: the engine is a host program that no registry
// serves, so this holds only what the plug-in calls.
package io.flutter.plugin.common;

public class EventChannel {
    /** The stream of events that the Dart side listens to. */
    public interface EventSink {
        void success(Object event);
    }
}
