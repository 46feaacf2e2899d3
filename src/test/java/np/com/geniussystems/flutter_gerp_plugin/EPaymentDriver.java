package np.com.geniussystems.flutter_gerp_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import io.flutter.plugin.common.MethodChannel;
import np.com.geniussystems.flutter_gerp_plugin.epayment.ui.EPaymentActivity;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import tv.prirario.dex.MainActivity;

/**
 * Plays the Dart side (the payment call through the app's engine), Android (starting the activity and handing its
 * result back) and the WebView, which under Robolectric loads nothing by itself: it calls the activity's
 * WebViewClient as a WebView does and fetches what the client leaves to it.
 */
public class EPaymentDriver {
    public final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    public EPaymentActivity activity;
    public Object dartAnswer;
    private ShadowActivity.IntentForResult started;

    /** The payment map the Dart side sends: the keys EPaymentActivity.onCreate reads. */
    public static HashMap<String, Object> payment(String url, String token, String refreshToken, String type, boolean useV2Api) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", token);
        map.put("refreshToken", refreshToken);
        map.put("baseUrl", url);
        map.put("authBaseUrl", url);
        map.put("sessionId", 7);
        map.put("resellerId", "r1");
        map.put("subscriberId", "s1");
        map.put("serial", "stb1");
        map.put("quantity", "1");
        map.put("resourceId", "42");
        map.put("subscriptionModel", "monthly");
        map.put("type", type);
        map.put("barColorHex", "#202020");
        map.put("barContentColorHex", "#FFFFFF");
        map.put("discountCoupon", "SAVE10");
        map.put("packageForSaleId", "43");
        map.put("configId", "44");
        map.put("useV2Api", useV2Api);
        return map;
    }

    /** The Dart call; the plug-in starts EPaymentActivity for a result, and Android creates it. */
    public EPaymentActivity start(Map<String, Object> payment) {
        new MethodChannel(app.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "flutter_gerp_plugin")
                .invokeMethod("ePayment", payment, new MethodChannel.Result() {
                    public void success(Object result) { dartAnswer = result; }
                    public void error(String code, String message, Object details) { dartAnswer = "error " + code; }
                    public void notImplemented() { dartAnswer = "not implemented"; }
                });
        started = shadowOf(app).getNextStartedActivityForResult();
        activity = Robolectric.buildActivity(EPaymentActivity.class, started.intent).setup().get();
        return activity;
    }

    /** Android hands the finished activity's result to the app, whose plug-in answers the Dart call. */
    public Object finish() {
        ShadowActivity shadow = shadowOf(activity);
        if (!activity.isFinishing()) throw new IllegalStateException("payment activity still open");
        shadowOf(app).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        return dartAnswer;
    }

    public WebView webView() {
        return activity.getWebview();
    }

    /** The WebView opens the URL the activity loaded. Returns the page. */
    public String open() throws Exception {
        return navigate(shadowOf(webView()).getLastLoadedUrl());
    }

    /** The WebView goes to a new page (a history entry). */
    public String navigate(String url) throws Exception {
        shadowOf(webView()).pushEntryToHistory(url);
        return load(url);
    }

    /** The WebView reloads its page. */
    public String reload() throws Exception {
        return load(webView().getUrl());
    }

    private String load(String url) throws Exception {
        WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        WebResourceResponse[] intercepted = new WebResourceResponse[1];
        Thread io = new Thread(() -> intercepted[0] = client.shouldInterceptRequest(view, request(url)));
        io.start();
        io.join();
        String page;
        if (intercepted[0] != null) {
            page = new String(intercepted[0].getData().readAllBytes());
        } else {
            try (Response response = new OkHttpClient.Builder().followRedirects(false).build()
                    .newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
                if (response.isRedirect()) return navigate(response.request().url().resolve(response.header("Location")).toString());
                page = "(the WebView's own GET) " + response.code() + " " + response.body().string();
            }
        }
        idle();
        client.onPageFinished(view, url);
        return page;
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (answers from other threads are posted to it). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) throw new IllegalStateException("timed out");
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Presses the dialog's positive button (Yes / OK). */
    public static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
