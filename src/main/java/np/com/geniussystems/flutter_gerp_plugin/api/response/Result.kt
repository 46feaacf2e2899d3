/*
 * Wraps either a data value or a Throwable, and its accessors return one side or throw
 * NullPointerException when that side is null.
 */
package np.com.geniussystems.flutter_gerp_plugin.api.response

open class Result<T> (
    private val data: T? = null,
    private val error: Throwable? = null
) {

    companion object {

        fun <T> fromData(data: T) = Result(data = data)

        fun <T> fromError(error: Throwable) = Result<T>(error = error)
    }

    fun isFailure() = this.error != null

    /**
     * Success depends only on non-null data, so fromData(null) reports neither success nor
     * failure.
     */
    fun isSuccess() = this.data != null

    fun getOrThrow() = this.data ?: throw NullPointerException("Data is null")

    fun getOrNull() = this.data

    fun exceptionOrNull() = this.error

    fun exceptionOrThrow() = this.error ?: throw NullPointerException("Error is null")
}
