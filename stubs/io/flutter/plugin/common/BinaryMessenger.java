// Stand-in for the Flutter engine's BinaryMessenger: the engine is a host program that no registry
// serves. It keeps the channels' handlers by channel name, so that the host's side can deliver a
// method call and start listening to a stream.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter passes encoded bytes; this stub stores handler objects directly.
 */
public class BinaryMessenger {
    final Map<String, Object> handlers = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The host's side: delivers a method call to the handler of the channel. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(call, result);
    }

    /** The host's side: starts listening to the stream of the channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(arguments, events);
    }
}
