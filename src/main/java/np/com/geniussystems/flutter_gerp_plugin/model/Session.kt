package np.com.geniussystems.flutter_gerp_plugin.model

data class Session(
    val accessToken: String,
    val refreshToken: String
)
