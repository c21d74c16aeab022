/*
 * Outcome of one request: success flag, optional payload, error text, status code and source
 * label.
 */
package zm.hometownbakery.clockin

data class ApiResult<T>(
    val ok: Boolean,
    val data: T? = null,
    val error: String = "",
    val httpCode: Int = 0,
    val isNetworkError: Boolean = false,
    val sourceLabel: String = ""
)
