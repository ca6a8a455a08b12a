/*
 * Sends prompts to an HTTP server at host over OkHttp, in two modes. generate posts a blocking,
 * non-streaming completion request and turns the first choice of the JSON reply into a
 * GenerateResult with timing and token counts; codeCompletion builds a prompt with
 * CodeCompletionPrompter and delegates to it. The streaming chat path posts to the chat path,
 * decodes each response line as a ChatResponse and hands it to callbacks. The GenerationCallbacks
 * overload wraps the ResponseCallbacks one, building up one growing answer string and reporting
 * token usage once. Each request builds its own OkHttpClient, and streaming calls return a
 * function that cancels the call.
 */
package com.gitlab.norvanor.llmClient

import com.gitlab.norvanor.common.ChatRequest
import com.gitlab.norvanor.common.ChatResponse
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.GenerateMetrics
import com.gitlab.norvanor.common.GenerateParameters
import com.gitlab.norvanor.common.GenerateResult
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.PrompterOpts
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.prompt.CodeCompletionPrompter
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.services.ResponseCallbacks
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.services.context.AutocompleteSymbolContextSnippet
import com.gitlab.norvanor.utils.ChatParameters
import com.gitlab.norvanor.utils.generateOkHttpClientBuilder
import com.gitlab.norvanor.common.logger as streamLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.http2.StreamResetException

/**
 * Request URLs are host followed directly by a path, so host carries the scheme and authority; the
 * default is read from configuration once, at construction.
 */
class JettyClient(private val host: String? = CockpitConfiguration.getInstance().state.jettyHost) : ChatClient {
    internal val logger = Logger.getInstance("ChatStream")

    private var chatPath = "/api/chat"
    private var codeCompletionPath = "/v1/completions"

    /**
     * Posts req asynchronously and returns at once; results arrive on OkHttp's callback thread
     * through cb. The default of 1000 minutes applies to the call, connect and read timeouts
     * alike.
     */
    private fun doStreamRequest(url: String, req: ChatRequest, cb: ResponseCallbacks<ChatResponse>, timeoutMinutes: Long=1000): () -> Unit {
        // callTimeout bounds the whole exchange, including reading the stream, which is why it is
        // set as long as the read timeout.
        val client: OkHttpClient = generateOkHttpClientBuilder()
            .callTimeout(timeoutMinutes, TimeUnit.MINUTES)
            .connectTimeout(timeoutMinutes, TimeUnit.MINUTES)
            .readTimeout(timeoutMinutes, TimeUnit.MINUTES)
            .build() //创建OKHttpClient对象
        val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
        // Default Gson HTML-escapes characters such as < and >, which stays valid JSON; only
        // generate undoes that escaping.
        val jsonStr = Gson().toJson(req)
        val requestBody = jsonStr.toRequestBody(mediaType)
        val request: Request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()
        val newCall = client.newCall(request)
        // onFailure covers connection errors, timeouts and a cancel issued before a response
        // arrives.
        newCall.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cb.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status is logged at debug only, and the caller gets a generic
                // exception without the status.
                if (!response.isSuccessful){
                    logger.debug("doStreamRequest failed,response msg:${response.message},response body:${response.body}")
                    response.close()
                    cb.onError(Exception("JettyClient: failed to request jetty"))
                }else{
                    // When the response has no body, neither onChange, onComplete nor onError is
                    // called.
                    val inputStream: InputStream? = response.body?.byteStream()
                    inputStream?.let {
                        BufferedReader(InputStreamReader(it, StandardCharsets.UTF_8)).use { br ->
                            try {
                                var line: String? = ""
                                var ansText = ""
                                // Each line is decoded as one event, in arrival order.
                                while (br.readLine().also { line = it } != null) {
                                    ansText+=line
                                    val gson = Gson()
                                    // A server-sent-event "data:" prefix is stripped; lines
                                    // without it are parsed as they are.
                                    if (line!!.startsWith("data:")){
                                        line = line!!.removePrefix("data:")
                                    }
                                    streamLogger.debug("Chat Response line:${line}")
                                    // Gson returns null for an empty line, so blank separator
                                    // lines are skipped. A line that is not a JSON object throws,
                                    // and the catch below ends the stream through onError.
                                    val decoded = gson.fromJson(line, ChatResponse::class.java) ?: continue
                                    cb.onChange(decoded)
                                }
                            }catch (e: Throwable) {
                                // Anything thrown while reading or inside cb.onChange lands here,
                                // and ends the stream: the onComplete below does not run then.
                                when (e) {
                                    is StreamResetException -> cb.onError(e)
                                    is SocketException -> cb.onComplete()
                                    else -> {
                                        // Report any other errors
                                        cb.onError(e)
                                    }
                                }
                                // Returns from onResponse; the enclosing use block still closes
                                // the reader on the way out.
                                return
                            }
                            // Reached after the normal end of the stream only.
                            cb.onComplete()
                        }
                    }
                }
            }
        })
        // Cancelling makes a pending call fail into onFailure, or a running read throw into the
        // catch above, so those handlers decide what the caller sees.
        return {
            newCall?.cancel()
        }
    }

    /**
     * Blocking call that never throws Exception: network errors, non-2xx replies and parse
     * failures are logged and give an empty text with null metrics.
     */
    override fun generate(param: GenerateParameters, timeoutMs: Long): GenerateResult {
        // Drops any provider prefix, e.g. "ollama/codellama" becomes "codellama"; a model without
        // "/" is kept whole.
        val model = param.model.substringAfter("/")
        val prompt = param.prompt
        val kbId = param.kbId
        val extra = param.extra
        val stop = param.stop
        // The token budget is fixed at 2024 for every call made through here.
        val req = ChatRequest(
            model = model,
            prompt = prompt,
            stream = false,
            kbId = kbId,
            extra = extra,
            stop = stop,
            num_predict = 2024
        )

        val startTime = System.currentTimeMillis()
        try {
            req.stream = false
            // The caller's timeoutMs bounds the whole call; when it expires the exception lands in
            // the catch below.
            val client: OkHttpClient = generateOkHttpClientBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
            val mediaType: MediaType = "application/json".toMediaType()

            val jsonStr = Gson().toJson(req)
            // Turns Gson's escaped angle brackets back into literal characters; JSON strings allow
            // them unescaped, so the body stays valid.
            val unescapedJson =
                jsonStr.replace(
                    "\\u003c",
                    "<"
                )
                    .replace("\\u003e", ">")
            val requestBody = unescapedJson.toRequestBody(mediaType)

            val request: Request = Request.Builder()
                .url(host + codeCompletionPath)
                .post(requestBody)
                .build()

            val newCall = client.newCall(request)
            val resp = newCall.execute()
            // The response is closed before the throw, and the catch below turns the failure into
            // the empty result.
            if (!resp.isSuccessful) throw CustomException(resp.message).also { resp.close() }
            // A null body makes Gson return null, which processGenerateResponse turns into empty
            // text with only the duration set.
            val str = resp.body?.string()

            val gson = GsonBuilder().create()

            val openAiResp = gson.fromJson(str, OpenAiResp::class.java)

            return processGenerateResponse(openAiResp, startTime)
        } catch (e: Exception) {
            logger.info("Error in generate function", e)
        }

        return GenerateResult("", null)
    }

    /**
     * Duration runs from before the client is built to after parsing, so it includes connect and
     * transfer time; e.g. start 1000 and end 1350 give 350.0 ms.
     */
    private fun processGenerateResponse(openAiResp: OpenAiResp?, startTime: Long): GenerateResult {

        val endTime = System.currentTimeMillis()
        val totalDuration = endTime - startTime

        // Only the first choice is read; no choices or a null text gives "".
        val responseText = openAiResp?.choices?.firstOrNull()?.text ?: ""
        val usage = openAiResp?.usage

        val generateMetrics = GenerateMetrics(
            totalDurationMs = totalDuration.toDouble(),
            promptEvalCount = usage?.promptTokens,
            evalCount = usage?.completionTokens
        )

        return GenerateResult(text = responseText, metrics = generateMetrics)
    }

    /**
     * Builds the prompt from model, language, file name, prefix, suffix and the multiline flag,
     * then uses its stop words, token limit and timeout for generate.
     */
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
        val prompt = CodeCompletionPrompter.prompt(
            PrompterOpts(
                modelKey = modelKey,
                shouldDoMultiline = shouldDoMultiline,
                languageId = languageId,
                filename = filename,
                prefix = prefix,
                suffix = suffix
            )
        )

        // modelKey passes through generate's "/" stripping before it reaches the server.
        return this.generate(
            GenerateParameters(
                modelKey,
                prompt.text,
                prompt.maxTokensToSample,
                stop = prompt.stopWords
            ),
            prompt.timeoutMs
        )
    }

    /**
     * Sends only model, messages and the stream flag, with doStreamRequest's default timeouts; the
     * returned function cancels the request.
     */
    fun chat(
        param: ChatParameters,
        cb: ResponseCallbacks<ChatResponse>
    ): () -> Unit {


        val req = ChatRequest(
            model = param.model,
            messages = param.messages,
            stream = param.stream,
        )

        return doStreamRequest(host + chatPath, req, cb)
    }

    override fun chat(
        param: ChatParameters,
        cb: GenerationCallbacks
    ): () -> Unit {
        // Start time for the elapsed durations in the debug and info logs below.
        val time = System.currentTimeMillis()

        logger.debug("chatStream onStart at " + System.currentTimeMillis() + ",duration:" + (System.currentTimeMillis() - time))
        logger.debug("chatStream messages:" + Gson().toJson(param.messages))
        // Shared by the callbacks of this one call and grows with each chunk.
        var ans = ""
        return this.chat(
            param, object : ResponseCallbacks<ChatResponse> {
                var first = true
                // Each chunk is appended and cb gets the whole text so far, e.g. chunks "Hel" and
                // "lo" give "Hel", then "Hello". A chunk without a message throws here, and
                // doStreamRequest reports that through onError.
                override fun onChange(resp: ChatResponse) {
                    logger.debug("chatStream onChange at " + System.currentTimeMillis() + ",duration:" + (System.currentTimeMillis() - time))
                    ans += resp.message!!.content
                    cb.onChange(ans)
                    try {
                        // Usage is reported once, for the first chunk that carries
                        // promptEvalDuration. A failure while tracking is only logged, so the
                        // stream goes on.
                        if (first && resp.promptEvalDuration != null) {
                            first = false
                            TrackService.tokenUsage(
                                promptEvalCount = resp.promptEvalCount,
                                evalCount = resp.evalCount,
                                promptEvalDuration = resp.promptEvalDuration,
                                evalDuration = resp.evalDuration,
                                totalDuration = resp.totalDuration,
                                loadDuration = resp.loadDuration,
                                timestamp = System.currentTimeMillis(),
                                model = param.modelWithModelType
                            )
                        }
                    } catch (e: Throwable) {
                        val message = e.message
                        message?.let { logger.error(message) }
                    }
                }

                override fun onComplete() {
                    logger.debug("chatStream onComplete at " + System.currentTimeMillis() + ",duration:" + (System.currentTimeMillis() - time))
                    // Passes the full accumulated answer, not just the last chunk.
                    cb.onComplete(ans)
                }

                override fun onError(error: Throwable) {
                    logger.info("chatStream onError at " + System.currentTimeMillis() + ",duration:" + (System.currentTimeMillis() - time), error)
                    cb.onError(error)
                }
            }
        )
    }
}
