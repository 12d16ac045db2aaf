// Stand-in for the Flutter embedding's MethodCall (io.flutter.plugin.common): a method name and its arguments
// as the standard codec hands them over (Dart int -> Integer, bool -> Boolean, List -> List, Map -> Map,
// Uint8List -> byte[], String -> String).
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
