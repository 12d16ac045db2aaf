// Stand-in for the Flutter embedding's ActivityPluginBinding (io.flutter.embedding.engine.plugins.activity): the
// activity an ActivityAware plugin is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    /**
     * Flutter's binding also offers getLifecycle and result listeners.
     */
    Activity getActivity();
}
