// Stand-in for the e-payment (billing) site and its sign-in (token refresh) server: one HTTP server on loopback.
package standin.epayment;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each subscription URL with a purchase page for the posted form, 401 while the bearer token it sees is
 * not the current one, and the status and JSON message set by failNext once. POST /token/refresh issues a new
 * access/refresh pair for the current refresh token and refuses any other. It answers unpaid: /payment/pay never
 * leads to /payment/confirm unless paid() says so, and only a subclass among the tests overrides paid().
 */
public class EPaymentServer extends Dispatcher {
    private static final Pattern SUBSCRIPTION = Pattern.compile(
            "/resellers/[^/]+/subscribers/[^/]+/serial/[^/]+/subscriptions/-/(channels|movies|packages)"
            + "|/subscriber/subscription/v2/namespaces/[^/]+/subscribers/[^/]+/stbs/[^/]+/movies/[^/]+"
            + "|/subscriber/subscriptions/v1/namespaces/[^/]+/subscribers/[^/]+/stbs/[^/]+/tv-shows"
            + "|/subscriber/subscription/v1/subscribers/[^/]+/(movies|packages|channels)/[^/]+/coupon-discount");

    private final MockWebServer server = new MockWebServer();
    private int issued;
    private String accessToken;
    private String refreshToken;
    private int failCode;
    private String failMessage;

    public EPaymentServer() throws IOException {
        issue();
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    /** The site's base URL (and the sign-in server's), without a trailing slash. */
    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public synchronized String accessToken() {
        return accessToken;
    }

    public synchronized String refreshToken() {
        return refreshToken;
    }

    /** The access token held so far goes stale; the refresh token stays good. */
    public synchronized void expireAccessToken() {
        accessToken = "access-" + ++issued + "-unseen";
    }

    /** The next purchase request is answered with this status and a JSON message. */
    public synchronized void failNext(int code, String message) {
        failCode = code;
        failMessage = message;
    }

    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(0, TimeUnit.SECONDS);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    protected boolean paid() {
        return false;
    }

    private void issue() {
        issued++;
        accessToken = "access-" + issued;
        refreshToken = "refresh-" + issued;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            return answer(request);
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private MockResponse answer(RecordedRequest request) throws JSONException {
        String path = request.getRequestUrl().encodedPath();
        String body = request.getBody().clone().readUtf8();
        if (path.equals("/token/refresh") && request.getMethod().equals("POST")) {
            if (!refreshToken.equals(new JSONObject(body).optString("refresh_token"))) {
                return json(401, new JSONObject().put("message", "Invalid refresh token"));
            }
            issue();
            return json(200, new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken));
        }
        if (path.equals("/payment/pay")) {
            return paid() ? new MockResponse().setResponseCode(302).setHeader("Location", "/payment/confirm?status=success")
                    : page("Payment not completed", "The payment was not confirmed.");
        }
        if (path.equals("/payment/confirm") && paid()) {
            return page("Payment confirmed", "status=" + request.getRequestUrl().queryParameter("status"));
        }
        if (!SUBSCRIPTION.matcher(path).matches()) {
            return new MockResponse().setResponseCode(404);
        }
        if (!("Bearer " + accessToken).equals(request.getHeader("Authorization"))) {
            return json(401, new JSONObject().put("message", "Token expired"));
        }
        if (failCode != 0) {
            MockResponse failure = json(failCode, new JSONObject().put("message", failMessage));
            failCode = 0;
            return failure;
        }
        return page("Purchase", "<p>" + body + "</p><form method=\"post\" action=\"/payment/pay\"><button>Pay</button></form>");
    }

    private static MockResponse json(int code, JSONObject json) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    private static MockResponse page(String title, String content) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><title>" + title + "</title><body>" + content + "</body></html>");
    }
}
