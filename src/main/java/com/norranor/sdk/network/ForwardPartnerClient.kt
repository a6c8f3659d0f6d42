/*
 * Posts JSON to the partner API on the IO dispatcher. Each request carries the client id and a
 * timestamp, and is signed by the config's signer over the method, path, timestamp and body text
 * sent. The API answers in an envelope, {"success": true, "data": {…}} or {"success": false,
 * "message": "…"}; post returns the data object and turns every failure into ForwardApiException.
 */
package com.norranor.sdk.network

import com.norranor.sdk.ForwardConfig
import com.norranor.sdk.ForwardSignRequest
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** The signed HTTP client that every repository shares. */
class ForwardPartnerClient(private val config: ForwardConfig) {

    /** Posts [body] to [path] under [ForwardConfig.apiBase] and returns the reply's data object. */
    suspend fun post(path: String, body: JSONObject): JSONObject {
        val text = body.toString()
        val timestamp = System.currentTimeMillis().toString()
        val signature = config.signer.sign(ForwardSignRequest("POST", path, timestamp, text))
        return withContext(Dispatchers.IO) {
            try {
                val connection = URL(config.apiBase.trimEnd('/') + path).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty(HEADER_CLIENT_ID, config.clientId)
                    connection.setRequestProperty(HEADER_TIMESTAMP, timestamp)
                    connection.setRequestProperty(HEADER_SIGNATURE, signature)
                    connection.outputStream.use { it.write(text.toByteArray()) }
                    val code = connection.responseCode
                    val reply = (if (code < 400) connection.inputStream else connection.errorStream)
                        ?.bufferedReader()?.use { it.readText() }.orEmpty()
                    val envelope = try { JSONObject(reply) } catch (_: JSONException) { null }
                    val data = envelope?.optJSONObject("data")
                    if (code !in 200..299 || envelope?.optBoolean("success") != true || data == null) {
                        throw ForwardApiException(
                            envelope?.optString("message")?.takeIf { it.isNotEmpty() }
                                ?: "The partner API could not be read (HTTP $code)."
                        )
                    }
                    data
                } finally {
                    connection.disconnect()
                }
            } catch (e: IOException) {
                throw ForwardApiException("Could not reach the partner API: ${e.message}")
            }
        }
    }

    companion object {
        private const val HEADER_CLIENT_ID = "X-Client-Id"
        private const val HEADER_TIMESTAMP = "X-Timestamp"
        private const val HEADER_SIGNATURE = "X-Signature"
        private const val TIMEOUT_MS = 30_000
    }
}
