package np.com.geniussystems.flutter_gerp_plugin.network

import android.os.Handler
import android.os.Looper
import np.com.geniussystems.flutter_gerp_plugin.model.Session
import okhttp3.Call
import okhttp3.Callback
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Runs the sign-in calls off the main thread and answers the listener on the main thread.
 */
class SessionApiServiceManager(private val apiService: SessionApiService) {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun refreshToken(listener: ISessionResponse, body: RequestBody, authBaseURL: String, token: String?) {
        apiService.refreshToken(body, authBaseURL, token).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { listener.onSessionError(e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val session = try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("Token refresh answered ${it.code}")
                        val json = JSONObject(it.body!!.string())
                        Session(json.getString("access_token"), json.getString("refresh_token"))
                    }
                } catch (e: Exception) {
                    mainHandler.post { listener.onSessionError(e) }
                    return
                }
                mainHandler.post { listener.onSessionSuccess(session) }
            }
        })
    }
}
