package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file: registers the app's Flutter plug-ins with the engine.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new np.com.geniussystems.flutter_gerp_plugin.FlutterGerpPlugin());
    }
}
