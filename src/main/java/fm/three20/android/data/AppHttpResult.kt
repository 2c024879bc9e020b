/*
 * Models the outcome of a request: a body with its status, or a failure message with an optional
 * status and a retry flag.
 */
package fm.three20.android.data

sealed class AppHttpResult {
    data class Success(
        val body: String,
        val statusCode: Int,
    ) : AppHttpResult()

    data class Failure(
        val message: String,
        val statusCode: Int? = null,
        val retryable: Boolean = false,
    ) : AppHttpResult()
}
