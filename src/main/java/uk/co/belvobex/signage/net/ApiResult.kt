package uk.co.belvobex.signage.net

import kotlinx.serialization.json.JsonObject

/** Outcome of one backend call. */
sealed class ApiResult {
    /** 2xx with its JSON object body. */
    data class Ok(val body: JsonObject) : ApiResult()

    /** Any other HTTP status, with the `code` of the error body when there is one. */
    data class Http(val status: Int, val code: String?) : ApiResult()

    /** No answer at all: no network, refused connection, timeout. */
    data class Offline(val error: Throwable) : ApiResult()
}
