// Stand-in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart), written for this app's
// tests. There is no Dart VM: executeDartEntrypoint only marks the entrypoint as running, and the Dart program is
// played by the caller through the "Dart side" methods below (call a Java handler by channel and method name and
// get its reply; listen on an event channel; handle the calls the Java side makes into Dart). It routes between
// the two sides and answers nothing by itself: a call to a channel that has no handler on the other side is
// answered notImplemented, as the real engine does.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> javaHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();
    private volatile DartEntrypoint entrypoint;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        // A second start of a running executor is ignored.
        if (entrypoint == null) {
            entrypoint = dartEntrypoint;
        }
    }

    // ---- Java side (BinaryMessenger) ----

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) javaHandlers.remove(channel);
        else javaHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeMethodOnDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = entrypoint == null ? null : dartHandlers.get(channel);
        if (handler == null) {
            if (result != null) result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    // ---- Dart side (the caller playing the Dart program) ----

    /** Dart calls `method` on `channel`; the Java handler's reply goes to `result`. */
    public void invokeMethodFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        requireRunning();
        MethodChannel.MethodCallHandler handler = javaHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Dart listens on `channel`; false when no stream handler is set on the Java side. */
    public boolean listenFromDart(String channel, Object arguments, EventChannel.EventSink sink) {
        requireRunning();
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, sink);
        return true;
    }

    /** Dart's handler for the calls the Java side makes on `channel` (null removes it). */
    public void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    private void requireRunning() {
        if (entrypoint == null) {
            throw new IllegalStateException("No Dart entrypoint is running");
        }
    }

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        /**
         * Only the function name is kept. Flutter's DartEntrypoint also carries the app bundle
         * path, which its createDefault takes from the Flutter loader.
         */
        public DartEntrypoint(String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        /** The program's main(). */
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("main");
        }
    }
}
