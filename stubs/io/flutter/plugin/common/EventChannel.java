// Stand-in for the Flutter embedding's EventChannel (io.flutter.plugin.common): a named stream from the Java
// side to Dart. The Java side sets a StreamHandler; when the Dart side listens (through DartExecutor), the
// handler gets the Dart side's sink and sends events into it.
package io.flutter.plugin.common;

public class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /** The listening Dart side's end of the stream (the app sends events only). */
    public interface EventSink {
        void success(Object event);
    }
}
