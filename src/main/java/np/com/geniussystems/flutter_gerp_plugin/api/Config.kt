package np.com.geniussystems.flutter_gerp_plugin.api

/**
 * The plug-in's configuration, held by Store; its callers read no member of it.
 */
class Config
