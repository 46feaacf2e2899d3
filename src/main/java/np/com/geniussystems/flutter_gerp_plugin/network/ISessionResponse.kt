package np.com.geniussystems.flutter_gerp_plugin.network

import np.com.geniussystems.flutter_gerp_plugin.model.Session

interface ISessionResponse {
    fun onSessionSuccess(session: Session)

    fun onSessionError(error: Throwable)
}
