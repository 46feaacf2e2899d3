/*
 * Runs the payment activity under Robolectric against an EPaymentServer, through EPaymentDriver
 * helpers that start the activity with a payment request, load its WebView, navigate and read
 * dialog titles. Tests check the form each purchase type posts, how a stale access token is
 * refreshed and stored, which error dialog appears, and the result map returned on cancel or done.
 * Each test must set site, either through start() or directly, because stop() calls site.stop()
 * without a null check.
 */
package np.com.geniussystems.flutter_gerp_plugin;

import static np.com.geniussystems.flutter_gerp_plugin.EPaymentDriver.dialog;
import static np.com.geniussystems.flutter_gerp_plugin.EPaymentDriver.idleUntil;
import static np.com.geniussystems.flutter_gerp_plugin.EPaymentDriver.payment;
import static np.com.geniussystems.flutter_gerp_plugin.EPaymentDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import standin.epayment.EPaymentServer;

@RunWith(RobolectricTestRunner.class)
public class EPaymentActivityTest {
    /**
     * Dialog title for failures other than status 429, which shows the server's message instead.
     */
    private static final String GENERIC = "Your purchase could not be completed";
    private final EPaymentDriver driver = new EPaymentDriver();
    private EPaymentServer site;

    @After
    public void stop() throws Exception {
        site.stop();
    }

    /**
     * site is set before driver.start, because the payment request is built from site.url().
     */
    private void start(EPaymentServer server, String type, String token, String refreshToken) {
        site = server;
        // The last argument is the flag that eachTypePostsItsFormWithTheAuthorizationHeader sets
        // only for its "v2" case.
        driver.start(payment(site.url(), token, refreshToken, type, false));
    }

    private void start(String type) throws Exception {
        EPaymentServer server = new EPaymentServer();
        // Starts with tokens the new server accepts, with the access token prefixed by "Bearer ".
        start(server, type, "Bearer " + server.accessToken(), server.refreshToken());
    }

    private int refreshes() throws InterruptedException {
        int count = 0;
        // Counts only token-refresh calls and reads until takeRequest returns null. Each request
        // read is consumed, so a later takeRequest sees only newer requests.
        for (RecordedRequest r; (r = site.takeRequest()) != null; ) if (r.getPath().equals("/token/refresh")) count++;
        return count;
    }

    @Test
    public void eachTypePostsItsFormWithTheAuthorizationHeader() throws Exception {
        String v1 = "/subscriber/subscription/v1/subscribers/s1/", old = "/resellers/r1/subscribers/s1/serial/stb1/subscriptions/-/";
        // Each row holds the type label (with " v2" marking the v2 variant), the expected POST
        // path, and the expected form body before the shared trailing fields.
        String[][] cases = {
            {"channel", old + "channels", "qty=1&channel_id=42"},
            {"movie", old + "movies", "qty=1&movie_id=42"},
            {"movie v2", "/subscriber/subscription/v2/namespaces/r1/subscribers/s1/stbs/stb1/movies/42", "qty=1&movie_id=42"},
            {"packages", old + "packages", "qty=1&package_sale_id=42"},
            {"show", "/subscriber/subscriptions/v1/namespaces/r1/subscribers/s1/stbs/stb1/tv-shows", "qty=1&tv_show_id=42"},
            {"discountCoupon", v1 + "movies/42/coupon-discount", "coupon=SAVE10&movie_id=42"},
            {"packageDiscountCoupon", v1 + "packages/42/coupon-discount", "qty=1&coupon=SAVE10&package_sale_id=43"},
            {"channelDiscountCoupon", v1 + "channels/42/coupon-discount", "qty=1&coupon=SAVE10&channel_id=42&config_id=44"},
        };
        // One server spans every case, so each iteration reads the next request it recorded.
        site = new EPaymentServer();
        for (String[] c : cases) {
            // split keeps only "movie" from "movie v2", while the endsWith check turns on the v2
            // flag.
            driver.start(payment(site.url(), "Bearer access-1", "refresh-1", c[0].split(" ")[0], c[0].endsWith("v2")));
            String page = driver.open();
            RecordedRequest post = site.takeRequest();
            assertEquals(c[0], "POST " + c[1], post.getMethod() + " " + post.getPath());
            assertEquals("Bearer access-1", post.getHeader("Authorization"));
            // Each body ends with the payment_gateway and subscription_model fields after the
            // type-specific ones.
            assertEquals(c[2] + "&payment_gateway=epayment&subscription_model=monthly", post.getBody().readUtf8());
            assertTrue(page, page.contains("<title>Purchase</title>"));
        }
    }

    @Test
    public void staleTokenIsRefreshedStoredAndThePageReloadedWithIt() throws Exception {
        EPaymentServer server = new EPaymentServer();
        String stale = "Bearer " + server.accessToken();
        // Expiring the token makes the server reject the one handed to the activity, which forces
        // a refresh.
        server.expireAccessToken();
        start(server, "packages", stale, server.refreshToken());
        driver.open();
        idleUntil(() -> shadowOf(driver.webView()).getReloadInvocations() == 1);
        SharedPreferences prefs = driver.activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // The new tokens are expected under the "flutter."-prefixed keys in
        // FlutterSharedPreferences, where Flutter's shared_preferences plugin reads them.
        assertEquals(site.accessToken(), prefs.getString("flutter.access_token", null));
        assertEquals(site.refreshToken(), prefs.getString("flutter.refresh_token", null));
        assertEquals(1, refreshes());
        assertTrue(driver.reload().contains("<title>Purchase</title>"));
        // After refreshes() has drained the earlier requests, the next one recorded is the reload,
        // which must carry the refreshed token.
        assertEquals("Bearer " + site.accessToken(), site.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void twoFailedRefreshesEndInTheErrorDialog() throws Exception {
        EPaymentServer server = new EPaymentServer();
        // Neither token is valid, so the refresh fails, is tried once more, and then the dialog is
        // shown.
        start(server, "channel", "Bearer stale", "wrong");
        driver.open();
        idleUntil(() -> dialog() != null);
        assertEquals(GENERIC, title(dialog()));
        assertEquals(2, refreshes());
    }

    @Test
    public void tooManyRequestsShowsTheServersMessageOtherFailuresTheGenericOne() throws Exception {
        start("show");
        // The next request fails with this status and message, and for status 429 the message
        // becomes the dialog title.
        site.failNext(429, "Slow down");
        driver.open();
        idleUntil(() -> dialog() != null);
        assertEquals("Slow down", title(dialog()));
        site.failNext(500, "Broken");
        // A second activity on the same server checks that a 500 falls back to the generic title.
        driver.start(payment(site.url(), "Bearer " + site.accessToken(), site.refreshToken(), "show", false));
        driver.open();
        idleUntil(() -> title(dialog()).equals(GENERIC));
    }

    @Test
    public void cancelAnswersTheDartCallWithCanceledTypeAndUrl() throws Exception {
        start("channel");
        driver.open();
        driver.activity.getBtnCancel().performClick();
        Map<?, ?> answer = (Map<?, ?>) driver.finish();
        assertEquals(Activity.RESULT_CANCELED, answer.get("resultCode"));
        assertEquals("channel", answer.get("type"));
        // The url in the answer is the WebView's current address.
        assertEquals(driver.webView().getUrl(), answer.get("url"));
    }

    @Test
    public void backWithHistoryAsksBeforeCancelling() throws Exception {
        start("movie");
        driver.open();
        // Navigating adds history, so back asks for confirmation and the activity keeps running.
        driver.navigate(site.url() + "/payment/pay");
        driver.activity.onBackPressed();
        assertEquals("Do you want to cancel?", title(dialog()));
        assertFalse(driver.activity.isFinishing());
    }

    @Test
    public void confirmedPaymentShowsDoneAndDoneAnswersOk() throws Exception {
        // A server that reports the payment as made makes the pay page show the Done button.
        EPaymentServer paid = new EPaymentServer() {
            @Override
            protected boolean paid() {
                return true;
            }
        };
        start(paid, "packages", "Bearer " + paid.accessToken(), paid.refreshToken());
        driver.open();
        driver.navigate(site.url() + "/payment/pay");
        assertEquals(View.VISIBLE, driver.activity.getBtnDone().getVisibility());
        driver.activity.getBtnDone().performClick();
        Map<?, ?> answer = (Map<?, ?>) driver.finish();
        assertEquals(Activity.RESULT_OK, answer.get("resultCode"));
        assertEquals("packages", answer.get("type"));
    }

    @Test
    public void failedConfirmPageThenBackAsksBeforeCancelling() throws Exception {
        start("packages");
        driver.open();
        // A failed confirm page still needs confirmation before back cancels.
        driver.navigate(site.url() + "/payment/confirm?status=failed");
        driver.activity.onBackPressed();
        assertFalse(driver.activity.isFinishing());
        assertEquals("Do you want to cancel?", title(dialog()));
    }

    @Test
    public void purchaseRedirectTakesTheWebViewToTheGateway() throws Exception {
        EPaymentServer redirecting = new EPaymentServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every POST is redirected to /gateway, and other requests get the default
                // answers.
                return request.getMethod().equals("POST") ? new MockResponse().setResponseCode(302).setHeader("Location", "/gateway")
                        : super.dispatch(request);
            }
        };
        start(redirecting, "channel", "Bearer " + redirecting.accessToken(), redirecting.refreshToken());
        driver.open();
        // The relative Location is resolved against the server's address.
        assertEquals(site.url() + "/gateway", shadowOf(driver.webView()).getLastLoadedUrl());
    }
}
