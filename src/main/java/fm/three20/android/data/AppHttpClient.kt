/*
 * Performs HTTP GET requests for JSON endpoints and retries failures that are marked retryable.
 * `get` moves the work onto the IO dispatcher and loops over attempts, and each attempt goes
 * through `requestOnce`. `requestOnce` turns a status code or an exception into an
 * `AppHttpResult`. `getJson` builds on `get` and reduces the outcome to a parsed object or null.
 */
package fm.three20.android.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppHttpClient(
    private val connectTimeoutMs: Int = 8000,
    private val readTimeoutMs: Int = 8000,
    private val maxAttempts: Int = 2,
) {
    /**
     * A null or blank endpoint fails at once, without any attempt.
     */
    suspend fun get(endpoint: String?): AppHttpResult = withContext(Dispatchers.IO) {
        if (endpoint.isNullOrBlank()) return@withContext AppHttpResult.Failure("Endpoint missing")

        var lastFailure: AppHttpResult.Failure =
            AppHttpResult.Failure(message = "Request failed", retryable = false)
        // A `maxAttempts` of zero or less still makes one attempt.
        repeat(maxAttempts.coerceAtLeast(1)) { attemptIndex ->
            when (val result = requestOnce(endpoint)) {
                is AppHttpResult.Success -> return@withContext result
                is AppHttpResult.Failure -> {
                    lastFailure = result
                    // The loop stops on a non-retryable failure or on the last attempt and returns
                    // that failure.
                    if (!result.retryable || attemptIndex + 1 >= maxAttempts) {
                        return@withContext result
                    }
                    // The wait grows linearly with the attempt number: 350 ms after the first
                    // attempt, 700 ms after the second. With the default of two attempts, only the
                    // 350 ms wait happens.
                    delay(RETRY_BACKOFF_MS * (attemptIndex + 1))
                }
            }
        }

        lastFailure
    }

    suspend fun getJson(endpoint: String?): JSONObject? {
        // Returns null when the request fails or when the body is not a top-level JSON object. For
        // example, a JSON array body gives null.
        return when (val result = get(endpoint)) {
            is AppHttpResult.Success -> runCatching { JSONObject(result.body) }.getOrNull()
            is AppHttpResult.Failure -> null
        }
    }

    private fun requestOnce(endpoint: String): AppHttpResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Cache-Control", "no-cache")
            }

            val status = connection.responseCode
            // For a non-2xx status, the message is the first 240 characters of the error body, or
            // "HTTP 404" style text when that body is absent or blank. Statuses 408, 429 and 5xx
            // are retried, while a 404 returns immediately.
            if (status !in 200..299) {
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                return AppHttpResult.Failure(
                    message = errorBody?.take(240)?.takeIf { it.isNotBlank() } ?: "HTTP $status",
                    statusCode = status,
                    retryable = status == HttpURLConnection.HTTP_CLIENT_TIMEOUT ||
                        status == 429 ||
                        status in 500..599,
                )
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            AppHttpResult.Success(
                body = body,
                statusCode = status,
            )
        } catch (error: IOException) {
            // I/O errors, including connect and read timeouts, are marked retryable.
            AppHttpResult.Failure(
                message = error.message ?: "Network request failed",
                retryable = true,
            )
        } catch (error: Exception) {
            // Any other exception, such as a cast failure for a non-HTTP URL, is not retried.
            AppHttpResult.Failure(
                message = error.message ?: "Request failed",
                retryable = false,
            )
        } finally {
            // Runs on every path, including the early return for error statuses.
            connection?.disconnect()
        }
    }

    companion object {
        /**
         * An instance with the default timeouts and attempt count.
         */
        val shared: AppHttpClient = AppHttpClient()

        private const val RETRY_BACKOFF_MS = 350L
        private const val USER_AGENT = "320FM-Android"
    }
}
