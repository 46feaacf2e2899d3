/*
 * Starts MainActivity through Robolectric's setup and opens a MethodChannel named screen_recording
 * on the activity's Flutter engine messenger, as the Dart side would. It then invokes three
 * methods in a fixed order with no arguments. Each reply, whether a result, an error or not
 * implemented, is printed with the window's FLAG_SECURE and FLAG_KEEP_SCREEN_ON bits.
 */
package tv.prirario.dex;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.plugin.common.MethodChannel;

/** Starts the app's MainActivity as Android would and plays the Dart side of its screen_recording channel. */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started: " + activity.getLocalClassName());
        MethodChannel dart = new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "screen_recording");
        // The fixed order lets each printout show the flags as the earlier calls left them.
        for (String method : new String[] {"disableScreenRecording", "enableScreenRecording", "startRecording"}) {
            dart.invokeMethod(method, null, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    print(method, "answer " + result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    print(method, "error " + errorCode + ": " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    print(method, "not implemented");
                }

                private void print(String method, String answer) {
                    // The flags are read when the reply arrives, not when the call is sent, so the
                    // printout reflects what the call did to the window.
                    int flags = activity.getWindow().getAttributes().flags;
                    System.out.println(method + ": " + answer
                            + "; FLAG_SECURE " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0 ? "set" : "clear")
                            + ", FLAG_KEEP_SCREEN_ON " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0 ? "set" : "clear"));
                }
            });
        }
    }
}
