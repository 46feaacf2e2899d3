package np.com.geniussystems.flutter_gerp_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.RecordedRequest;
import standin.epayment.EPaymentServer;

/**
 * Starts payments from the app's engine as the Dart side would, against the stand-in e-payment site on loopback:
 * a channel purchase cancelled, a movie (v2 API) purchase left by back with history, a package purchase with a
 * stale token, and a coupon purchase that the site refuses with 429.
 */
@RunWith(RobolectricTestRunner.class)
public class EPaymentExample {
    private EPaymentServer site;
    private EPaymentDriver driver;

    @Test
    public void run() throws Exception {
        site = new EPaymentServer();
        driver = new EPaymentDriver();
        // Taken once here and reused after the token is expired, so the third case sends the old
        // access token.
        String token = "Bearer " + site.accessToken();

        section("channel, then Cancel");
        driver.start(EPaymentDriver.payment(site.url(), token, site.refreshToken(), "channel", false));
        page(driver.open());
        driver.activity.getBtnCancel().performClick();
        outcome();

        section("movie with useV2Api, Pay (unpaid), then back");
        driver.start(EPaymentDriver.payment(site.url(), token, site.refreshToken(), "movie", true));
        page(driver.open());
        page(driver.navigate(site.url() + "/payment/pay"));
        driver.activity.onBackPressed();
        // dialogAnswered needs an open dialog, since it reads the dialog's title and button
        // without a null check.
        dialogAnswered();
        outcome();

        section("packages with a stale access token");
        site.expireAccessToken();
        driver.start(EPaymentDriver.payment(site.url(), token, site.refreshToken(), "packages", false));
        page(driver.open());
        // The stale token is expected to trigger a refresh, and the case goes on only once the
        // WebView has been asked to reload.
        EPaymentDriver.idleUntil(() -> shadowOf(driver.webView()).getReloadInvocations() > 0);
        // Keys carry the "flutter." prefix because they are read from the FlutterSharedPreferences
        // file.
        SharedPreferences prefs = driver.activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        System.out.println("  token refreshed; FlutterSharedPreferences: access_token=" + prefs.getString("flutter.access_token", null)
                + ", refresh_token=" + prefs.getString("flutter.refresh_token", null) + "; the WebView reloads");
        page(driver.reload());
        driver.activity.getBtnCancel().performClick();
        outcome();

        section("discountCoupon, the site answers 429");
        // Read again because the third case refreshed the token and the old one is expired.
        token = "Bearer " + site.accessToken();
        site.failNext(429, "Too many purchase attempts, try again in a minute");
        driver.start(EPaymentDriver.payment(site.url(), token, site.refreshToken(), "discountCoupon", false));
        page(driver.open());
        // The 429 answer is meant to raise a dialog, so this waits until it is showing before it
        // is answered.
        EPaymentDriver.idleUntil(() -> EPaymentDriver.dialog() != null && EPaymentDriver.dialog().isShowing());
        dialogAnswered();
        outcome();
        site.stop();
    }

    private void section(String title) {
        System.out.println("== " + title);
    }

    /** Prints the requests the site got, then the page the WebView shows. */
    private void page(String page) throws InterruptedException {
        // Loops until takeRequest returns null, draining every request queued so far.
        for (RecordedRequest r; (r = site.takeRequest()) != null; ) {
            System.out.println("  " + r.getMethod() + " " + r.getPath() + "  Authorization: " + r.getHeader("Authorization")
                    + (r.getBodySize() > 0 ? "  body: " + r.getBody().readUtf8() : ""));
        }
        System.out.println("  page: " + page);
    }

    private void dialogAnswered() {
        AlertDialog dialog = EPaymentDriver.dialog();
        // Prints the positive button's label as the one pressed, then lets EPaymentDriver.confirm
        // answer the dialog.
        System.out.println("  dialog: \"" + EPaymentDriver.title(dialog) + "\" -> pressed " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        EPaymentDriver.confirm(dialog);
    }

    private void outcome() {
        System.out.println("  answer to the Dart side: " + driver.finish());
    }
}
