// Stand-in for the Flutter embedding: the messenger between Android and Dart. It keeps the handler set
// for each channel name, so whoever plays the Dart side can call it.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Here a class that only keeps handlers; Flutter's BinaryMessenger is an interface that carries
 * byte messages.
 */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new ConcurrentHashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The MethodCallHandler or StreamHandler set for the channel, or null. */
    public Object handler(String channel) {
        return handlers.get(channel);
    }
}
