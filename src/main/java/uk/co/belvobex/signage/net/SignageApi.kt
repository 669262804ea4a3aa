/*
 * Sends backend calls as JSON POSTs and streams media downloads over HttpURLConnection. call runs
 * once inside a retry loop; once builds the request, reads the body from the input or error stream
 * and turns it into an ApiResult. download copies a URL into the caller's stream. Both go through
 * open for their timeouts. The token supplier is asked on every request, so a token that is set or
 * cleared later takes effect without a new instance.
 */
package uk.co.belvobex.signage.net

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.contentOrNull
import uk.co.belvobex.signage.core.signageJson
import uk.co.belvobex.signage.dev.DevFlags

/**
 * The signage backend: `POST {base}{action}` with a JSON object body and the device token as a
 * bearer token. The base URL is the system property `signage.api`.
 */
class SignageApi(private val token: () -> String?) {
    private val base = System.getProperty("signage.api", "http://localhost:8765/").let {
        if (it.endsWith("/")) it else "$it/"
    }

    /** A non-2xx answer to a download. */
    class HttpStatusException(val status: Int) : IOException("HTTP $status")

    /** With [retry], IOExceptions and 5xx are tried up to 3 times, with a short pause first. */
    fun call(action: String, body: Map<String, JsonElement> = emptyMap(), retry: Boolean = true): ApiResult {
        if (DevFlags.simulateOffline) return ApiResult.Offline(IOException("simulated offline"))
        var result: ApiResult = ApiResult.Offline(IOException("not tried"))
        /**
         * With retry there are three attempts, with pauses of 0, then 1 s, then 2 s. Only Offline
         * and 5xx results go round again; an Ok or a 4xx ends the loop at once.
         */
        for (attempt in 0 until if (retry) 3 else 1) {
            if (attempt > 0) Thread.sleep(1_000L * attempt)
            result = once(action, JsonObject(body))
            if (!(result is ApiResult.Offline || result is ApiResult.Http && result.status >= 500)) break
        }
        return result
    }

    private fun once(action: String, body: JsonObject): ApiResult {
        return try {
            val c = open(base + action)
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            token()?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = c.responseCode
            val text = (if (status in 200..299) c.inputStream else c.errorStream)
                ?.use { it.readBytes().decodeToString() }.orEmpty()
            c.disconnect()
            // A body that isn't a JSON object parses to null. A 2xx then gives an empty object,
            // and an error status keeps a null code.
            val json = runCatching { signageJson.parseToJsonElement(text).jsonObject }.getOrNull()
            if (status in 200..299) ApiResult.Ok(json ?: JsonObject(emptyMap()))
            else ApiResult.Http(status, (json?.get("code") as? JsonPrimitive)?.contentOrNull)
        } catch (e: IOException) {
            // Only IOException becomes Offline. MalformedURLException is one, so a bad base URL
            // also reads as offline.
            ApiResult.Offline(e)
        }
    }

    /** Streams a signed URL into [sink]; a non-2xx status throws [HttpStatusException]. */
    fun download(url: String, sink: OutputStream) {
        if (DevFlags.simulateOffline) throw IOException("simulated offline")
        // Unlike once, this sets no token and no method, so the URL is fetched with a plain GET.
        // The sink stays open for the caller to close.
        val c = open(url)
        try {
            if (c.responseCode !in 200..299) throw HttpStatusException(c.responseCode)
            c.inputStream.use { it.copyTo(sink, 64 * 1024) }
        } finally {
            c.disconnect()
        }
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15_000
        readTimeout = 60_000
    }
}
