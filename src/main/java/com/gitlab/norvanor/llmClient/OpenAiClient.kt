/*
 * Sends chat and code-completion requests as JSON POSTs to the configured server host under
 * "/api/v1/llm", authenticated with a bearer token. The GenerationCallbacks chat overload wraps
 * the caller's callbacks in a ResponseCallbacks that accumulates streamed deltas. It then hands
 * off to the ResponseCallbacks overload, which builds a ChatRequest and passes it to
 * doStreamRequest. That method runs the call asynchronously, parses each response line as an
 * OpenAiResp and returns a lambda that cancels the call. codeCompletion builds a prompt and calls
 * generate, which makes a blocking request and records it in currentGenerateCall so that the next
 * generate call cancels it first; processGenerateResponse turns the reply into a GenerateResult.
 */
package com.gitlab.norvanor.llmClient

import com.gitlab.norvanor.client.getCoderiderAuthToken
import com.gitlab.norvanor.common.ChatRequest
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.ExtraParameters
import com.gitlab.norvanor.common.GenerateMetrics
import com.gitlab.norvanor.common.GenerateParameters
import com.gitlab.norvanor.common.GenerateResult
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.PrompterOpts
import com.gitlab.norvanor.common.StreamOptions
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.config.getKbId
import com.gitlab.norvanor.prompt.CodeCompletionPrompter
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.services.ResponseCallbacks
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.services.context.AutocompleteSymbolContextSnippet
import com.gitlab.norvanor.toolWindow.currentProject
import com.gitlab.norvanor.utils.ChatParameters
import com.gitlab.norvanor.utils.generateOkHttpClientBuilder
import com.gitlab.norvanor.common.logger as streamLogger
import com.google.gson.Gson

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import java.util.logging.Level

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import okhttp3.internal.http2.StreamResetException

class OpenAiClient : ChatClient {
    private val logger = Logger.getInstance("ChatStream")

    /**
     * Each path is appended to coderiderServerHost + "/api/v1/llm", so chat posts to
     * <host>/api/v1/llm/v1/chat/completions and generate posts to
     * <host>/api/v1/llm/v1/completions.
     */
    private var chatPath: String = "/v1/chat/completions"
    private var codeCompletionPath: String = "/v1/completions"

    /**
     * Only generate uses this client, and it derives a copy with the caller's call timeout.
     * doStreamRequest builds its own client instead.
     */
    private val client = generateOkHttpClientBuilder()
        .callTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .connectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()
    @Volatile
    private var currentGenerateCall: Call? = null

    init {
        // Sets the level of the process-wide java.util.logging logger named after OkHttpClient, so
        // the setting applies beyond this instance.
        java.util.logging.Logger.getLogger(OkHttpClient::class.java.name).level = Level.FINE
    }

    /**
     * Reads model settings from CockpitConfiguration and copies the model, messages, stream flag,
     * kbId and stop words from param. It returns doStreamRequest's cancel lambda unchanged.
     */
    fun chat(
        param: ChatParameters,
        cb: ResponseCallbacks<OpenAiResp>
    ): () -> Unit {
        val llmParam = CockpitConfiguration.getInstance().getLLMParam(param.model)
        val model = param.model
        val messages = param.messages
        val stream = param.stream
        val kbId = param.kbId
        // Streaming requests always carry a default StreamOptions object, whereas generate sends
        // null.
        val options: StreamOptions? = StreamOptions()
        val stopWords = param.stopSequences
        val temperature = llmParam?.temperature?.toDouble() ?: 0.0
        // With no LLM param, or no "output" entry in contextWindow, the output cap falls back to
        // 8192 tokens and the temperature to 0.0.
        val outputMaxToken = llmParam?.contextWindow?.get("output")?.toInt() ?: 8192
        val req = ChatRequest(
            model = model,
            messages = messages,
            stream = stream,
            temperature = temperature,
            kbId = kbId,
            streamOptions = options,
            outputMaxToken = outputMaxToken,
            stop = stopWords
        )
        val host = CockpitConfiguration.getInstance().state.coderiderServerHost + "/api/v1/llm"
        return doStreamRequest(host + chatPath, req, cb)
    }

    /**
     * Each cb.onChange receives the whole text so far, not the delta. For example, deltas "He"
     * then "llo" produce onChange("He", "") and then onChange("Hello", "").
     */
    override fun chat(
        param: ChatParameters,
        cb: GenerationCallbacks
    ): () -> Unit {
        try {
            val t = System.currentTimeMillis()

            // t is taken just before this line, so the logged duration here is about zero; later
            // callbacks log elapsed time against the same t.
            logger.debug("chatStream onStart at ${System.currentTimeMillis()},duration:${System.currentTimeMillis() - t}")
            logger.debug("message cnts:${param.messages.size}")

            // The anonymous callbacks below capture and change these two strings from the OkHttp
            // dispatcher thread.
            var llmRspStr = ""
            var reasonRspStr = ""

            val callbacks = object : ResponseCallbacks<OpenAiResp> {
                var usage: Usage? = null
                var completionTokens = 0

                override fun onChange(resp: OpenAiResp) {
                    logger.debug("chatStream onChange at ${System.currentTimeMillis()},duration:${System.currentTimeMillis() - t}")
                    val choice: OpenAiChoice? = resp.choices?.getOrNull(0)
                    if (choice != null) {
                        // A chunk whose finishReason is "sensitive" only triggers onSensitive; any
                        // content in that chunk is not appended.
                        if (choice.finishReason == "sensitive") {
                            cb.onSensitive()
                        } else {
                            llmRspStr += choice.delta?.content ?: ""
                            reasonRspStr += choice.delta?.reasoningContent ?: ""
                            cb.onChange(llmRspStr, reasonRspStr)
                        }
                    }
                    // usage keeps the last non-null usage seen, and onComplete reports that
                    // object.
                    if (resp.usage != null) {
                        usage = resp.usage
                        completionTokens += usage?.completionTokens ?: 0
                    }
                }

                override fun onComplete() {
                    logger.debug("chatStream onComplete at ${System.currentTimeMillis()},duration:${System.currentTimeMillis() - t}")
                    try {
                        if (usage != null) {
                            // Reporting runs before cb.onComplete and its failures are only
                            // logged, so the final text is still delivered when tracking throws.
                            TrackService.tokenUsage(usage!!.promptTokens, usage!!.completionTokens, 0, 0, 0, 0, System.currentTimeMillis(), param.modelWithModelType)
                        }
                    } catch (e: Throwable) {
                        logger.error(e.message)
                    }
                    cb.onComplete(llmRspStr)
                }

                override fun onError(error: Throwable) {
                    logger.debug("chatStream onError at ${System.currentTimeMillis()},duration:${System.currentTimeMillis() - t}", error)
                    cb.onError(error)
                }
            }

            // Failures thrown while building or enqueueing the request, such as from
            // configuration, serialization or token lookup, reach cb.onError, and the caller gets
            // a no-op cancel lambda.
            return chat(param, callbacks)
        } catch (e: Throwable) {
            cb.onError(e)
            return {}
        }
    }

    /**
     * The timeout is in minutes and applies to call, connect and read; the default of 1000 gives
     * about 16.7 hours. A new client is built for every stream.
     */
    private fun doStreamRequest(
        url: String,
        req: ChatRequest,
        cb: ResponseCallbacks<OpenAiResp>,
        timeout: Long = 1000
    ): () -> Unit {
        val cli = generateOkHttpClientBuilder()
            .callTimeout(timeout, TimeUnit.MINUTES)
            .connectTimeout(timeout, TimeUnit.MINUTES)
            .readTimeout(timeout, TimeUnit.MINUTES)
            .build()

        val jsonStr = Gson().toJson(req)
        val body = jsonStr.toRequestBody(JSON_MEDIA_TYPE)
        // The token is fetched again for each request and sent as "Bearer <token>".
        val apiToken = getCoderiderAuthToken()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $apiToken")
            .post(body)
            .build()

        logger.debug("chatStream onCall at ${System.currentTimeMillis()}")
        val newCall = cli.newCall(request)
        // enqueue returns at once; onFailure and onResponse run later on an OkHttp thread, not the
        // caller's.
        newCall.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                cb.onError(e)
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A non-2xx status closes the response and reports a generic error that does not
                // include the status code.
                if (!response.isSuccessful) {
                    response.close()
                    cb.onError(Exception("OpenAiClient: failed to request server"))
                    return
                }

                response.body?.use { body ->
                    val inputStream: InputStream = body.byteStream()

                    BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { br ->
                        var line: String?
                        var data = ""

                        try {
                            // Each line is stripped of a leading "data:" and parsed as an
                            // OpenAiResp. Gson returns null for an empty line, so blank separator
                            // lines are skipped. A line that is not a JSON object makes fromJson
                            // throw, which ends the stream through the catch below with onError.
                            while (br.readLine().also { line = it } != null) {
                                line?.let {
                                    data += it
                                    val payload = it.removePrefix("data:")
                                    streamLogger.debug("Chat Response line:$payload")
                                    val resp: OpenAiResp? = Gson().fromJson(payload, OpenAiResp::class.java)
                                    resp?.let { r ->
                                        cb.onChange(r)
                                    }
                                }
                            }
                        } catch (e: Throwable) {
                            // A stream reset is reported as an error, while a SocketException is
                            // treated as the normal end of the stream; either way the stream ends here.
                            if (e is StreamResetException) {
                                cb.onError(e)
                            } else if (e is SocketException) {
                                cb.onComplete()
                            } else {
                                cb.onError(e)
                            }
                            return
                        }
                        // Reached when readLine returns null, that is, when the server has closed
                        // the body normally.
                        cb.onComplete()
                    }
                    logger.debug("Chat Request:$jsonStr,Response:$body")
                }
            }
        })
        // Cancelling fails a pending call through onFailure. During reading, it surfaces as an
        // exception that the catch above routes by type.
        return {
            newCall.cancel()
        }
    }

    override fun generate(param: GenerateParameters, timeoutMs: Long): GenerateResult {
        // Only one blocking completion is meant to be in flight at a time: an earlier call that is
        // not yet cancelled is cancelled before the new one starts.
        if (currentGenerateCall != null && !currentGenerateCall!!.isCanceled()) {
            currentGenerateCall?.cancel()
        }

        // Drops everything up to the first "/", so "maas/maas-completion-model" becomes
        // "maas-completion-model". A key without "/" is sent unchanged.
        val model = param.model.substringAfter("/")
        val prompt = param.prompt
        val kbId = param.kbId
        val extra = param.extra
        val outputMaxToken = param.outputMaxToken
        val stopWords = param.stop
        val temperature = param.temperature

        val req = ChatRequest(
            model = model,
            prompt = prompt,
            stream = false,
            temperature = temperature,
            extra = extra,
            kbId = kbId,
            outputMaxToken = outputMaxToken,
            streamOptions = null,
            stop = stopWords,
        )

        val startTime = System.currentTimeMillis()
        val jsonStr = Gson().toJson(req)
        val body = jsonStr.toRequestBody(JSON_MEDIA_TYPE)
        val apiToken = getCoderiderAuthToken()
        val host = CockpitConfiguration.getInstance().state.coderiderServerHost + "/api/v1/llm"

        val request = Request.Builder().apply {
            url(host + codeCompletionPath)
            header("Authorization", "Bearer $apiToken")
            post(body)
        }.build()

        // newBuilder shares the connection pool and settings of client but replaces the call
        // timeout with timeoutMs; the 10 s connect and read timeouts still apply.
        val call = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build().newCall(request)
        currentGenerateCall = call
        // Any Exception, including the CustomException for a non-2xx status, a cancellation by a
        // later generate or a parse error, becomes empty text with null metrics. Callers therefore
        // see the same result as an empty completion.
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    throw CustomException("Request failed with status: ${response.code}")
                }
                // If the body is null, Gson returns null for it, and processGenerateResponse then
                // yields empty text with non-null metrics.
                val responseBody = response.body?.string()
                val openAiResp = Gson().fromJson<OpenAiResp>(responseBody, OpenAiResp::class.java)
                logger.debug("Code Completion Request:$jsonStr,Response:${responseBody}")

                return processGenerateResponse(openAiResp, startTime)
            }
        } catch (e: Exception) {
            logger.debug("Error in generate function", e)
            return GenerateResult(text = "", metrics = null)
        }
    }

    /**
     * 处理生成响应结果
     */
    private fun processGenerateResponse(openAiResp: OpenAiResp?, startTime: Long): GenerateResult {
        // startTime is taken before serialization, so the duration covers JSON work and the
        // network round trip. For example, a start of 1000 and an end of 1250 give totalDurationMs
        // 250.0.
        val endTime = System.currentTimeMillis()
        val totalDuration = endTime - startTime

        // Only the first choice's text is used; with no choices the result is "". Token counts
        // stay null when usage is absent.
        val processedResponse = openAiResp?.choices?.firstOrNull()?.text ?: ""
        val usage = openAiResp?.usage

        return GenerateResult(
            text = processedResponse,
            metrics = GenerateMetrics(
                totalDurationMs = totalDuration.toDouble(),
                promptEvalCount = usage?.promptTokens,
                evalCount = usage?.completionTokens
            ),
        )
    }

    override fun codeCompletion(
        modelKey: String,
        languageId: String,
        prefix: String,
        suffix: String,
        context: List<AutocompleteSymbolContextSnippet>?,
        filename: String,
        shouldDoMultiline: Boolean,
        shouldDoEnhance: Boolean
    ): GenerateResult {
        // The prompter supplies the text, stop words, temperature, token limits and timeout that
        // are passed to generate below.
        val prompt = CodeCompletionPrompter.prompt(PrompterOpts(
                modelKey = modelKey,
                shouldDoMultiline = shouldDoMultiline,
                filename = filename,
                prefix = prefix,
                suffix = suffix,
                context = context,
                languageId = languageId,
            )
        )

        var kbId: String? = null;
        // The knowledge-base id is looked up only when enhancement is requested. If currentProject
        // is null, the !! throws out of codeCompletion, because this path is outside generate's
        // catch.
        if (shouldDoEnhance) {
            val project = currentProject!!
            kbId = getKbId(project)
        }

        if (isRaccoon(modelKey)) {
            return this.generate(
                GenerateParameters(
                    model = modelKey,
                    prompt = prompt.text,
                    maxTokensToSample = prompt.maxTokensToSample,
                    stop = prompt.stopWords,
                    extra = ExtraParameters(languageId, getGenerateParamPrefix(prompt.prefix, prompt.introString), prompt.suffix),
                    temperature = prompt.temperature,
                    kbId = kbId,
                    outputMaxToken = prompt.outputMaxToken
                ),
                prompt.timeoutMs
            )
        }

        return this.generate(
            GenerateParameters(
                model = modelKey,
                prompt = prompt.text,
                maxTokensToSample = prompt.maxTokensToSample,
                stop = prompt.stopWords,
                extra = ExtraParameters(languageId, getGenerateParamPrefix(prompt.prefix, prompt.introString), prompt.suffix),
                temperature = prompt.temperature,
                kbId = kbId,
                outputMaxToken = prompt.outputMaxToken
            ),
            prompt.timeoutMs
        )
    }

    /**
     * This is a plain substring test, so any key containing "maas/maas-completion-model" matches,
     * whatever precedes or follows it.
     */
    private fun isRaccoon(key: String): Boolean {
        return key.contains("maas/maas-completion-model")
    }

    /**
     * If introString is non-null, it is joined to the prefix with a blank line: "X" and "a" give
     * "X\n\na". A null introString leaves the prefix as it is.
     */
    private fun getGenerateParamPrefix(prefix: String, introString: String? = null): String {
        return if (introString != null) introString + "\n\n" + prefix else prefix
    }

    companion object {
        /**
         * Applies to call, connect and read on the shared client; generate takes its call timeout
         * from the caller.
         */
        private const val DEFAULT_TIMEOUT_MS = 10000L
        /**
         * Both streaming and blocking request bodies are sent with this media type.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
