package np.com.geniussystems.flutter_gerp_plugin.network

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * The sign-in server's calls: refreshToken posts the refresh body to "<authBaseURL>/token/refresh".
 */
class SessionApiService {
    private val client = OkHttpClient()

    fun refreshToken(body: RequestBody, authBaseURL: String, token: String?): Call {
        val request = Request.Builder()
            .url("$authBaseURL/token/refresh")
            .post(body)
        token?.let { request.addHeader("Authorization", it) }
        return client.newCall(request.build())
    }
}
