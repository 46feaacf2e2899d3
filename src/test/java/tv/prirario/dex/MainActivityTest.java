/*
 * Runs the app's MainActivity under Robolectric and plays the Dart side of its screen_recording
 * channel: disableScreenRecording must set both FLAG_SECURE and FLAG_KEEP_SCREEN_ON on the window,
 * enableScreenRecording must clear them, and any other method answers not implemented. Each test
 * gets a new activity from start, so flags set in one test do not carry over.
 */
package tv.prirario.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.MethodChannel;
import np.com.geniussystems.flutter_gerp_plugin.FlutterGerpPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int FLAGS = WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Plays the Dart side: calls the method on screen_recording and gives back the answer. */
    private Object call(String method) {
        // call returns answer[0] as soon as invokeMethod returns, so an answer that arrives later
        // is seen as null.
        Object[] answer = new Object[1];
        new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "screen_recording")
                .invokeMethod(method, null, new MethodChannel.Result() {
                    public void success(Object result) { answer[0] = result; }
                    public void error(String code, String message, Object details) { answer[0] = "error " + code; }
                    public void notImplemented() { answer[0] = "not implemented"; }
                });
        return answer[0];
    }

    private int flags() {
        // Masking keeps only the two bits under test, so other window flags the activity sets do
        // not change the comparisons against 0 and FLAGS.
        return activity.getWindow().getAttributes().flags & FLAGS;
    }

    @Test
    public void j1_launcherStartsMainActivityWithItsPlugins() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("tv.prirario.dex");
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        assertFalse(activity.isFinishing());
        assertTrue(activity.getFlutterEngine().getPlugins().has(FlutterGerpPlugin.class));
        assertEquals(0, flags());
    }

    @Test
    public void j2_disableScreenRecordingSetsSecureAndKeepScreenOn() {
        assertEquals(true, call("disableScreenRecording"));
        assertEquals(FLAGS, flags());
    }

    @Test
    public void j3_enableScreenRecordingClearsBoth() {
        // Disabling first means the zero checked below shows that enable cleared both bits, not
        // that they were never set.
        call("disableScreenRecording");
        assertEquals(true, call("enableScreenRecording"));
        assertEquals(0, flags());
    }

    @Test
    public void j4_otherMethodIsNotImplemented() {
        assertEquals("not implemented", call("startRecording"));
        assertEquals(0, flags());
    }
}
