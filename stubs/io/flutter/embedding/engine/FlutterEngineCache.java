// Stand-in for the Flutter embedding's FlutterEngineCache (io.flutter.embedding.engine): engines kept by id, so a
// FlutterActivity started with a cached engine id shows the engine the app started.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();
    private final Map<String, FlutterEngine> engines = new HashMap<>();

    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    public synchronized void put(String engineId, FlutterEngine engine) {
        if (engine == null) engines.remove(engineId);
        else engines.put(engineId, engine);
    }

    public synchronized FlutterEngine get(String engineId) {
        return engines.get(engineId);
    }

    /** The cached engines (used by the plugin stand-ins that talk to whatever engine the app runs). */
    public synchronized List<FlutterEngine> engines() {
        return new ArrayList<>(engines.values());
    }
}
