/*
 * Holds one process-wide Config; getConfig throws NullPointerException until setConfig supplies a
 * non-null value.
 */
package np.com.geniussystems.flutter_gerp_plugin.api

object Store {
    private var config: Config? = null
    fun setConfig(config: Config?) {
        Store.config = config
    }

    fun getConfig(): Config {
        return config ?: throw NullPointerException("Config cannot be null")
    }
}
