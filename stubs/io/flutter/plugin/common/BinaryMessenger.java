// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common), written for this app's tests.
// The real one carries encoded messages between the Android side and Dart. Here it routes the channel objects
// directly: the Java side registers its handlers by channel name, the Dart side (a test playing Dart, through
// DartExecutor) calls them and registers its own handler for the calls the Java side makes into Dart.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Java side: handles the Dart side's method calls on this channel (null removes it). */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Java side: serves the Dart side's listeners of this event channel (null removes it). */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Java side: calls a method on the Dart side of this channel. */
    void invokeMethodOnDart(String channel, MethodCall call, MethodChannel.Result result);
}
