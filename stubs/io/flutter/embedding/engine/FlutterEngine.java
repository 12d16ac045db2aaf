// Stand-in for the Flutter embedding's FlutterEngine (io.flutter.embedding.engine), written for this app's tests.
// It holds the DartExecutor (the routing between the Java side and the Dart side played by the caller, see there)
// and the plugins, which it tells when they are added and when a FlutterActivity attaches or detaches.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding = new FlutterPlugin.FlutterPluginBinding();
    private final PluginRegistry registry = this::addPlugin;
    private ActivityPluginBinding activityBinding;
    private boolean detachedForConfigChanges;

    /**
     * Apart from the null check, the context is ignored. Unlike Flutter's FlutterEngine, no native
     * engine starts and no generated plugins are registered, so the engine begins empty.
     */
    public FlutterEngine(Context context) {
        if (context == null) throw new NullPointerException("context");
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return registry;
    }

    private void addPlugin(FlutterPlugin plugin) {
        // A plugin equal to one already held is skipped, whereas Flutter's registry skips any
        // plugin whose class is already registered.
        if (plugins.contains(plugin)) return;
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** A FlutterActivity shows this engine: the activity-aware plugins get it (re-attached after a config change). */
    public void attachToActivity(Activity activity) {
        if (activityBinding != null) detachFromActivity();
        activityBinding = () -> activity;
        boolean reattach = detachedForConfigChanges;
        detachedForConfigChanges = false;
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (!(plugin instanceof ActivityAware)) continue;
            if (reattach) ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
            else ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    /** The FlutterActivity goes away (for good, or to be re-created for a configuration change). */
    public void detachFromActivity(boolean forConfigChanges) {
        if (activityBinding == null) return;
        activityBinding = null;
        detachedForConfigChanges = forConfigChanges;
        for (FlutterPlugin plugin : new ArrayList<>(plugins)) {
            if (!(plugin instanceof ActivityAware)) continue;
            if (forConfigChanges) ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
            else ((ActivityAware) plugin).onDetachedFromActivity();
        }
    }

    private void detachFromActivity() {
        detachFromActivity(false);
    }
}
