/*
 * Hosts a WebView checkout for a purchase described by a map in the launching intent, and reports
 * the outcome to the caller as an activity result. onCreate turns the map into an EPaymentStore,
 * colours the bar and loads a URL chosen by the purchase type. CustomWebViewClient then replaces
 * the first request of each load with an OkHttp POST that carries the form fields for that type
 * and the current Authorization token. A 401 starts a token refresh through
 * SessionApiServiceManager, and its callbacks onSessionSuccess and onSessionError either reload
 * the page with the new token or give up after two failures. The paymentComplete, postData,
 * newToken and refreshCount fields are shared between the UI thread and the WebView's interception
 * thread.
 */
package np.com.geniussystems.flutter_gerp_plugin.epayment.ui

import android.content.Intent
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import np.com.geniussystems.flutter_gerp_plugin.R
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore.Companion.channel
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore.Companion.channelDiscountCoupon
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore.Companion.discountCoupon
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore.Companion.movie
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore.Companion.packageDiscountCoupon
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore.Companion.packages
import np.com.geniussystems.flutter_gerp_plugin.epayment.model.EPaymentStore.Companion.shows
import np.com.geniussystems.flutter_gerp_plugin.model.Session
import np.com.geniussystems.flutter_gerp_plugin.network.ISessionResponse
import np.com.geniussystems.flutter_gerp_plugin.network.SessionApiService
import np.com.geniussystems.flutter_gerp_plugin.network.SessionApiServiceManager

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

class EPaymentActivity : FragmentActivity(), ISessionResponse {
    lateinit var webview: WebView
    lateinit var progressBar: ProgressBar
    lateinit var btnCancel: LinearLayout
    lateinit var btnDone: LinearLayout
    lateinit var llBar: LinearLayout
    lateinit var tvDone: TextView
    lateinit var tvCancel: TextView
    /**
     * Set when a page whose URL contains the success confirm path starts loading. onBackPressed
     * then returns RESULT_OK instead of asking or cancelling.
     */
    var paymentComplete = false
    var storeData: HashMap<*, *>? = null
    var ePaymentStore: EPaymentStore? = null
    /**
     * True while the next intercepted request should become the purchase POST. The first
     * interception clears it, and only onSessionSuccess sets it again, just before reloading.
     */
    var postData = true
    /**
     * Bearer token from the last successful refresh. When set, it replaces the store's token in
     * the Authorization header.
     */
    var newToken: String? = null
    /**
     * Counts failed refresh attempts since the last success. getToken stops sending requests once
     * this reaches 2, and a success resets it to 0.
     */
    var refreshCount = 0
    var TAG = "EPaymentActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_e_payment)
        webview = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        btnCancel = findViewById(R.id.btnCancel)
        btnDone = findViewById(R.id.btnDone)
        llBar = findViewById(R.id.llBar)
        tvCancel = findViewById(R.id.tvCancel)
        tvDone = findViewById(R.id.tvDone)


        val extras = intent.extras
        // The extras must hold a map under ARG_EPAYMENT_STORE. Each key below must be present with
        // exactly the cast type, because a missing value or a different type makes the cast throw
        // and onCreate fail.
        storeData = extras?.get(ARG_EPAYMENT_STORE) as HashMap<*, *>
        storeData?.let {
            ePaymentStore = EPaymentStore(
                it["token"] as String,
                it["refreshToken"] as String,
                it["baseUrl"] as String,
                it["authBaseUrl"] as String,
                it["sessionId"] as Int,
                it["resellerId"] as String,
                it["subscriberId"] as String,
                it["serial"] as String,
                it["quantity"] as String,
                it["resourceId"] as String,
                it["subscriptionModel"] as String,
                it["type"] as String,
                it["barColorHex"] as String,
                it["barContentColorHex"] as String,
                it["discountCoupon"] as String,
                it["packageForSaleId"] as String,
                it["configId"] as String,
                it["useV2Api"] as Boolean,
            )
        }
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws on anything else.
        llBar.setBackgroundColor(Color.parseColor(ePaymentStore?.barColorHex))
        tvCancel.setTextColor(Color.parseColor(ePaymentStore?.barContentColorHex))
        tvDone.setTextColor(Color.parseColor(ePaymentStore?.barContentColorHex))
        webview.webViewClient = CustomWebViewClient()
        webview.setBackgroundColor(ContextCompat.getColor(this, R.color.main_background_color))
        webview.settings.javaScriptEnabled = true
        webview.settings?.domStorageEnabled = true
        // Script on file URLs may not reach other origins or other files, while JavaScript and DOM
        // storage stay on for the checkout pages.
        webview.settings?.allowUniversalAccessFromFileURLs = false
        webview.settings?.allowFileAccessFromFileURLs = false


        // Loading starts only after the client is installed, so shouldInterceptRequest already
        // sees the very first request and turns it into the purchase POST.
        loadWebView()
        btnCancel.setOnClickListener {
            val intent = Intent()
            intent.putExtra("type", ePaymentStore?.type)
            intent.putExtra("url", webview.url)
            setResult(RESULT_CANCELED, intent)
            // Calls the superclass directly, so this cancel skips the confirm dialog in this
            // class's onBackPressed and always reports RESULT_CANCELED with the current page URL.
            super.onBackPressed()
        }
    }

    /**
     * Picks the entry URL from the purchase type, and getNewResponse builds the POST body for the
     * same type. If the type matches none of the branches, nothing is loaded.
     */
    private fun loadWebView() {

        if (ePaymentStore?.type == channel) {
            webview.loadUrl(
                "${ePaymentStore?.baseURL}/resellers/${ePaymentStore?.resellerId}/subscribers/${ePaymentStore?.subscriberID}/serial/${ePaymentStore?.serial}/subscriptions/-/channels"
            )

        } else if (ePaymentStore?.type == movie) {
            var url = "${ePaymentStore?.baseURL}/resellers/${ePaymentStore?.resellerId}/subscribers/${ePaymentStore?.subscriberID}/serial/${ePaymentStore?.serial}/subscriptions/-/movies"
            // Only movies have a v2 variant, which also puts resourceID in the path.
            if (ePaymentStore?.useV2Api == true) {
                url =
                    "${ePaymentStore?.baseURL}/subscriber/subscription/v2/namespaces/" + "${ePaymentStore?.resellerId}" + "/subscribers/" + "${ePaymentStore?.subscriberID}/stbs/${ePaymentStore?.serial}/movies/${ePaymentStore?.resourceID}"
            }

            webview.loadUrl(url)
        } else if (ePaymentStore?.type == packages) {
            webview.loadUrl(
                "${ePaymentStore?.baseURL}/resellers/${ePaymentStore?.resellerId}/subscribers/${ePaymentStore?.subscriberID}/serial/${ePaymentStore?.serial}/subscriptions/-/packages"
            )
        } else if (ePaymentStore?.type == shows) {
            webview.loadUrl(
                "${ePaymentStore?.baseURL}/subscriber/subscriptions/v1/namespaces/${ePaymentStore?.resellerId}/subscribers/${ePaymentStore?.subscriberID}/stbs/${ePaymentStore?.serial}/tv-shows"
            )
        } else if (ePaymentStore?.type == discountCoupon) {
            webview.loadUrl(
                "${ePaymentStore?.baseURL}/subscriber/subscription/v1/subscribers/${ePaymentStore?.subscriberID}/movies/${ePaymentStore?.resourceID}/coupon-discount"
            )
        } else if (ePaymentStore?.type == packageDiscountCoupon) {
            webview.loadUrl(
                "${ePaymentStore?.baseURL}/subscriber/subscription/v1/subscribers/${ePaymentStore?.subscriberID}/packages/${ePaymentStore?.resourceID}/coupon-discount"
            )
        } else if (ePaymentStore?.type == channelDiscountCoupon) {
            webview.loadUrl(
                "${ePaymentStore?.baseURL}/subscriber/subscription/v1/subscribers/${ePaymentStore?.subscriberID}/channels/${ePaymentStore?.resourceID}/coupon-discount"
            )
        }
    }

    /**
     * Returns the asset manager of this activity's own resources.
     */
    override fun getAssets(): AssetManager {
        return resources.assets
    }

    inner class CustomWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Shows the page 1.5 s after it finishes loading and hides the spinner that
            // onPageStarted showed.
            Handler().postDelayed({
                progressBar.visibility = View.GONE
                webview.visibility = View.VISIBLE
            }, 1500)

            // On the success confirm page, Done replaces Cancel. Done goes through onBackPressed,
            // so it returns RESULT_OK when paymentComplete is set.
            if (url?.contains("payment/confirm?status=success") == true) {
                btnDone.visibility = View.VISIBLE
                btnCancel.visibility = View.GONE
                btnDone.setOnClickListener {
                    onBackPressed()
                }

            }



        }

        /**
         * Every navigation resets the bar to Cancel and shows the spinner until onPageFinished
         * reveals the page.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            btnDone.visibility = View.GONE
            btnCancel.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            webview.visibility = View.GONE
            if (url?.contains("/payment/confirm?status=success") == true) {
                paymentComplete = true
            }
        }

        // Only the first request after a (re)load is replaced by a POST carrying the purchase form.
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            if (postData) {
                postData = false
                return getNewResponse(request.url.toString())
            } else {
                return null
            }
        }

        /**
         * Older overload with the same logic. Both overloads share postData, so whichever one the
         * WebView calls first uses up the single POST.
         */
        override fun shouldInterceptRequest(
            view: WebView,
            url: String
        ): WebResourceResponse? {
            if (postData) {
                postData = false
                return getNewResponse(url)
            } else
                return null
        }

        /**
         * Runs on the WebView's background thread, so the blocking network call stays off the UI
         * thread and every UI change below is posted to the main thread. Returning null lets the
         * WebView fetch the URL itself.
         */
        fun getNewResponse(url: String): WebResourceResponse? {

            var response: okhttp3.Response? = null
            Log.d("webview_url_test", url)
            try {

                // Each type sends an id field, payment_gateway and subscription_model, and every
                // type except discountCoupon also sends qty. The coupon types add coupon,
                // packageDiscountCoupon takes its id from packageForSaleId, and
                // channelDiscountCoupon also sends config_id.
                val formBody: FormBody?
                if (ePaymentStore!!.type == channel) {

                    formBody = FormBody.Builder()
                        .add("qty", "${ePaymentStore?.quantity}")
                        .add("channel_id", "${ePaymentStore?.resourceID}")
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", "${ePaymentStore?.subscriptionModel}").build()
                } else if (ePaymentStore!!.type == movie) {

                    formBody = FormBody.Builder()
                        .add("qty", "${ePaymentStore?.quantity}")
                        .add("movie_id", "${ePaymentStore?.resourceID}")
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", "${ePaymentStore?.subscriptionModel}").build()
                } else if (ePaymentStore!!.type == packages) {

                    formBody = FormBody.Builder()
                        .add("qty", "${ePaymentStore?.quantity}")
                        .add("package_sale_id", "${ePaymentStore?.resourceID}")
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", "${ePaymentStore?.subscriptionModel}").build()
                } else if (ePaymentStore!!.type == shows) {

                    formBody = FormBody.Builder()
                        .add("qty", "${ePaymentStore?.quantity}")
                        .add("tv_show_id", "${ePaymentStore?.resourceID}")
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", "${ePaymentStore?.subscriptionModel}").build()
                } else if (ePaymentStore!!.type == discountCoupon) {
                    formBody = FormBody.Builder()
                        .add("coupon", "${ePaymentStore?.discountCoupon}")
                        .add("movie_id", "${ePaymentStore?.resourceID}")
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", "${ePaymentStore?.subscriptionModel}").build()
                } else if (ePaymentStore!!.type == packageDiscountCoupon) {
                    formBody = FormBody.Builder()
                        .add("qty", "${ePaymentStore?.quantity}")
                        .add("coupon", "${ePaymentStore?.discountCoupon}")
                        .add("package_sale_id", "${ePaymentStore?.packageForSaleId}")
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", "${ePaymentStore?.subscriptionModel}").build()
                } else if (ePaymentStore!!.type == channelDiscountCoupon) {
                    formBody = FormBody.Builder()
                        .add("qty", "${ePaymentStore?.quantity}")
                        .add("coupon", "${ePaymentStore?.discountCoupon}")
                        .add("channel_id", "${ePaymentStore?.resourceID}")
                        .add("config_id", "${ePaymentStore?.configId}")
                        .add("payment_gateway", "epayment")
                        .add("subscription_model", "${ePaymentStore?.subscriptionModel}").build()
                } else {
                    // With no matching type, the !! in the request builder throws and the catch
                    // below returns null.
                    formBody = null
                }

                // The store token is sent exactly as given, while a refreshed token already
                // carries the Bearer prefix added in onSessionSuccess.
                val request = Request.Builder()
                    .url(url.trim())
                    .addHeader("Authorization", "${newToken ?: ePaymentStore?.token}")
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .post(formBody!!)
                    .build()
                // A new client is built on each call. The logging interceptor prints bodies but
                // redacts the Authorization header.
                val client = OkHttpClient().newBuilder()
                val interceptor = HttpLoggingInterceptor()
                interceptor.level = HttpLoggingInterceptor.Level.BODY
                interceptor.redactHeader("Authorization")
                client.addInterceptor(interceptor)
                // Redirects are not followed, so a 302 reaches the code below and can be replayed
                // in the WebView.
                response =
                    client.followRedirects(false)
                        .followSslRedirects(false)
                        .build().newCall(request).execute()

                // On 401 the refresh starts and null is returned. postData is already false, so
                // the WebView loads the URL itself until onSessionSuccess sets postData again and
                // reloads.
                if (response.code == 401) {
                    getToken()
                    return null
                } else if (response.code == 429) {
                    // The server's message is shown when the body is JSON with a message field;
                    // otherwise, or when parsing fails, the fixed text is used. Example: a body of
                    // {"message":"Slow down"} shows Slow down.
                    val bodyStr = response.body?.string().orEmpty()

                    val message = try {
                        JSONObject(bodyStr).optString(
                            "message",
                            "Too many requests. Please try again."
                        )
                    } catch (e: Exception) {
                        "Too many requests. Please try again."
                    }

                    purchaseErrorDialog(message)
                    Log.e("resspsonse_429_message", message)
                    return null
                }

                else if (response.code != 200 && response.code != 302) {
                    // Any status other than 200 and 302 ends the flow with the default error
                    // dialog.
                    purchaseErrorDialog()
                    return null
                }
                // A WebResourceResponse cannot carry a redirect, so the WebView is sent to its location.
                if (response.code == 302) response.header("Location")?.let { response.request.url.resolve(it) }?.let {
                    // loadUrl must run on the UI thread. The resolution above turns a relative
                    // Location such as /payment/confirm?status=success into a URL on the request's
                    // scheme and host.
                    runOnUiThread { webview.loadUrl(it.toString()) }
                }
                // The body is streamed back to the WebView with no MIME type. The content-encoding
                // header, or utf-8 when it is absent, is passed as the encoding.
                return WebResourceResponse(
                    null,
                    response.header("content-encoding", "utf-8"),
                    response.body?.byteStream()
                )
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }
    }

    /**
     * Runs only while refreshCount is below 2. This activity is the ISessionResponse callback, so
     * the result arrives in onSessionSuccess or onSessionError. It is called from the interception
     * thread, so the UI change is posted.
     */
    private fun getToken() {
        if (refreshCount < 2) {
            runOnUiThread {
                progressBar.visibility = View.VISIBLE
                webview.visibility = View.GONE
            }
            val json = JSONObject()
            json.put("refresh_token", ePaymentStore?.refreshToken)
            json.put("session_id", ePaymentStore?.sessionId)
            val body = RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
            val apiService = SessionApiServiceManager(SessionApiService())
            apiService.refreshToken(this, body, ePaymentStore!!.authBaseURL, ePaymentStore?.token)
        }
    }

    /**
     * Writes the new pair under the flutter.-prefixed keys in the FlutterSharedPreferences file,
     * which the Flutter shared_preferences plugin reads on Android.
     */
    private fun setNewTokenToPref(token: String, refreshToken: String) {
        val sharedPref: SharedPreferences =
            getSharedPreferences(
                "FlutterSharedPreferences",
                MODE_PRIVATE
            )
        with(sharedPref.edit()) {
            putString("flutter.access_token", token)
            putString("flutter.refresh_token", refreshToken)
            apply()
            commit()
        }
    }

    /**
     * There are three outcomes: after success, RESULT_OK with the type; with WebView history
     * behind the current page, a confirm dialog; otherwise RESULT_CANCELED with the type and the
     * current URL.
     */
    override fun onBackPressed() {
        if (paymentComplete) {
            val intent = Intent()
            intent.putExtra("type", ePaymentStore?.type)
            setResult(RESULT_OK, intent)
            super.onBackPressed()
        } else {
            if (webview.copyBackForwardList().currentIndex > 0) {
                openDialog()
            } else {

                val intent = Intent()
                intent.putExtra("type", ePaymentStore?.type)
                intent.putExtra("url", webview.url)
                setResult(RESULT_CANCELED, intent)
                super.onBackPressed()
            }
        }
    }

    private fun openDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        // Yes leaves through the superclass and skips this class's onBackPressed, so no result
        // intent is set here.
        builder.setTitle("Do you want to cancel?")
        builder.setPositiveButton(
            "Yes"
        ) { dialog, which -> super.onBackPressed() }
        builder.setNegativeButton(
            "No"
        ) { dialog, which -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onStart() {
        super.onStart()
        // The screen stays on from onStart until the activity is destroyed.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    override fun onDestroy() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy()
    }
    private fun purchaseErrorDialog(
        message: String = "Your purchase could not be completed"
    ) {
        // Posted to the main looper because getNewResponse calls this from the WebView's
        // background thread. OK closes the activity through the superclass back handling.
        android.os.Handler(Looper.getMainLooper()).post {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle(message)
            builder.setPositiveButton("OK") { _, _ ->
                super.onBackPressed()
            }
            builder.create().show()
        }
    }
    override fun onSessionSuccess(session: Session) {
        // The prefix is added here, so getNewResponse can send newToken unchanged.
        newToken = "Bearer ${session.accessToken}"
        setNewTokenToPref(session.accessToken, session.refreshToken)
        refreshCount = 0
        progressBar.visibility = View.GONE
        webview.visibility = View.VISIBLE
        // Setting postData before the reload makes the reload's first request the purchase POST
        // again, now with the new token.
        postData = true
        webview.reload()
    }

    override fun onSessionError(error: Throwable) {
        // Trace: the first failure makes refreshCount 1 and getToken retries. A second failure
        // makes it 2, getToken does nothing, and the error dialog is shown.
        refreshCount++
        getToken()
        if (refreshCount >= 2) {
            runOnUiThread {
                progressBar.visibility = View.GONE
                webview.visibility = View.VISIBLE
                Log.d("WEB_RESPOSNE", webview.getUrl().toString());
                purchaseErrorDialog()
            }
        }
    }

    companion object {
        /**
         * Key under which the launching intent must put the store map that onCreate reads.
         */
        const val ARG_EPAYMENT_STORE = "estore"
    }
}
