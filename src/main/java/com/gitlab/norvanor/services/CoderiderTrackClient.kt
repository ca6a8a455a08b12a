/*
 * Each public method names one usage event and packs its figures into a map, then hands both to
 * record. record launches the POST on a shared IO coroutine scope and returns at once, so callers
 * never wait on the server. The token and the host are read again on every report, so a login,
 * logout or host change applies from the next report on. One OkHttp client serves every report.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.client.JSON_MEDIA_TYPE
import com.gitlab.norvanor.client.getCoderiderAuthToken
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.utils.generateOkHttpClientBuilder
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reports usage to the CodeRider server: POST {coderiderServerHost}/api/v1/track/<event> with a
 * JSON body, signed in with the CodeRider token. Each report is sent from an IO coroutine; nothing
 * is sent while logged out, and a failure is only logged.
 */
object CoderiderTrackClient {
    private val logger = Logger.getInstance("CoderiderTrackClient")
    /**
     * The scope is never cancelled, so a launched report runs until it ends or times out, whoever
     * started it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * The client is built on the first report, not when the object loads. The call timeout bounds
     * the whole call, so a stalled server holds an IO thread for five seconds at most.
     */
    private val client by lazy { generateOkHttpClientBuilder().callTimeout(5, TimeUnit.SECONDS).build() }

    /**
     * The body is an empty JSON object.
     */
    fun recordActiveUser() = record("active_user", mapOf())

    fun recordCommandUsage(command: String, model: String?) =
        record("command_usage", mapOf("command" to command, "model" to model))

    fun recordUsageDuration(seconds: Int) = record("usage_duration", mapOf("seconds" to seconds))

    fun recordCodeCompletionSuggested(model: String) = record("code_completion_suggested", mapOf("model" to model))

    fun recordCodeCompletionAdopted(lines: Int?, model: String) =
        record("code_completion_adopted", mapOf("lines" to lines, "model" to model))

    fun recordChatTTFT(latency: Long, model: String) = record("chat_ttft", mapOf("latency" to latency, "model" to model))

    /**
     * Sent as the event token_usage; either count may be null.
     */
    fun recordTotalTokenUsage(promptEvalCount: Int?, evalCount: Int?, model: String) = record(
        "token_usage", mapOf("prompt_eval_count" to promptEvalCount, "eval_count" to evalCount, "model" to model)
    )

    private fun record(event: String, data: Map<String, Any?>) {
        scope.launch {
            // Wrapping the whole body means a malformed host URL, a network error or a timeout all
            // end in the warning log.
            runCatching {
                val token = getCoderiderAuthToken() ?: return@launch
                val request = Request.Builder()
                    .url("${CockpitConfiguration.getInstance().state.coderiderServerHost}/api/v1/track/$event")
                    .header("Authorization", "Bearer $token")
                    .post(Gson().toJson(data).toRequestBody(JSON_MEDIA_TYPE))
                    .build()
                // Any HTTP status counts as sent; closing the response releases its connection.
                client.newCall(request).execute().close()
            }.onFailure { logger.warn("track $event failed: ${it.message}") }
        }
    }
}
