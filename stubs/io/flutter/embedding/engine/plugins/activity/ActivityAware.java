// Stand-in for the Flutter embedding's ActivityAware (io.flutter.embedding.engine.plugins.activity): a plugin the
// engine tells when a FlutterActivity attaches to it and detaches from it.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
