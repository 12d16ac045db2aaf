// Stand-in for the Flutter embedding's FlutterPlugin (io.flutter.embedding.engine.plugins): a plugin the engine
// tells when it is added to (and removed from) the engine.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What the engine hands a plugin on attach (the app reads nothing from it). */
    class FlutterPluginBinding {
    }
}
