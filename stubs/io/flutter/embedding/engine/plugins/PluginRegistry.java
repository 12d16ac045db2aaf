// Stand-in for the Flutter embedding's PluginRegistry (io.flutter.embedding.engine.plugins): the engine's plugins.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    /**
     * Only add exists here; Flutter's registry also has has, get and remove.
     */
    void add(FlutterPlugin plugin);
}
