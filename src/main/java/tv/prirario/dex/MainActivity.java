/*
 * Gives Dart code a method channel for switching window flags: "disableScreenRecording" marks the
 * window secure and keeps the screen on, "enableScreenRecording" clears both.
 */
package tv.prirario.dex;

import android.view.WindowManager;

import androidx.multidex.MultiDex;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    /**
     * The Dart side must use this exact channel name to reach the handler.
     */
    private static final String CHANNEL = "screen_recording";

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        MultiDex.install(this);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler((call, result) -> {
            if (call.method.equals("disableScreenRecording")) {
                // FLAG_SECURE keeps screenshots and screen recordings from capturing this window's
                // content.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.success(true);
            } else if (call.method.equals("enableScreenRecording")) {
                // Clears both flags that the disable call sets, undoing it.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                result.success(true);
            } else {
                // Any other method name is reported back to Dart as not implemented.
                result.notImplemented();
            }
        });
    }
}
