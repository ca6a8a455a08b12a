/*
 * Talks to a remote server over HTTP for authentication, model settings, knowledge bases and IDE
 * instructions, and writes the results into the shared plugin state held by CockpitConfiguration.
 * refreshMetaData runs refreshToken, syncModelConfig and syncRagConfig in that order. The token
 * stored by the first step is read through the coderiderAuthToken getter as the bearer token of
 * the later requests. Most authenticated calls send that bearer token plus a PRIVATE-TOKEN header
 * built from gitlabPAT, and many turn a non-2xx response into a CustomException through
 * handleErrorResponse. Top-level functions hold a shared client, clear stored credentials on
 * logout, and return a token, first refreshing metadata when it is missing or past its expiry.
 */
package com.gitlab.norvanor.client

import com.gitlab.norvanor.actions.mainPanel
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.KBType
import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.ModelConfig
import com.gitlab.norvanor.common.PublicModelConfig
import com.gitlab.norvanor.common.Rag
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.gitlab.norvanor.services.CodeRiderStatus
import com.gitlab.norvanor.toolWindow.cockpitToolWindowFactory
import com.gitlab.norvanor.toolWindow.projects
import com.gitlab.norvanor.utils.generateOkHttpClientBuilder
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.intellij.util.containers.stream
import java.io.IOException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors
import javax.swing.SwingUtilities
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The default host is read when each instance is created, so a later change to the configured host
 * reaches only clients built after that change.
 */
class CoderiderClient(val host: String? = CockpitConfiguration.instance.state.coderiderServerHost) {
    /**
     * All three timeouts are 5 seconds, so every blocking execute call below throws if the server
     * stalls that long on connect, write or read; the calls run on the caller's thread.
     */
    private val client = generateOkHttpClientBuilder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS).build()
    private val gson: Gson = Gson()
    val logger = Logger.getInstance("CoderiderClient")
    /**
     * The state reference is captured once, but the token getter below reads through it on each
     * access, so a token written by refreshToken is used by the very next request built.
     */
    private val state: CockpitConfiguration.PluginState = CockpitConfiguration.instance.state
    private val coderiderAuthToken: String? get() = state.coderiderAuthToken

    /**
     * Retries the whole three-step sync with doubling delays: with the defaults the waits are 500,
     * 1000 and 2000 ms, and the failure on the fourth attempt is rethrown. Each attempt restarts
     * at refreshToken. syncRagConfig catches its own errors, so only the first two steps can cause
     * a retry.
     */
    fun refreshMetaData(maxRetries: Int = 3, initialDelayMs: Long = 500L) {
        var attempt = 0
        var delayMs = initialDelayMs
        while (true) {
            try {
                refreshToken()
                syncModelConfig()
                syncRagConfig()
                return
            } catch (e: Throwable) {
                attempt++
                if (attempt > maxRetries) {
                    throw e
                }
                e.printStackTrace()
                logger.warn("refreshMetaData attempt #$attempt failed, retrying in ${delayMs}ms", e)
                try {
                    Thread.sleep(delayMs)
                } catch (ie: InterruptedException) {
                    // The interrupt flag is restored before rethrowing so callers further up still
                    // see the interrupt, and the sync is abandoned rather than retried.
                    Thread.currentThread().interrupt()
                    throw ie
                }
                // The delay doubles but is capped at 8000 ms; from 500 a longer run would wait
                // 500, 1000, 2000, 4000, 8000, 8000.
                delayMs = (delayMs * 2).coerceAtMost(8000L)
            }
        }
    }


    /**
     * synchronize CodeRider's jwt token from CodeRider's server and
     * generate `state.coderiderAuthToken`
     */
    private fun refreshToken() {
        // Without gitlabPAT no exchange happens and the stored token is left as it is, so the
        // later steps send whatever token state already holds.
        if( state.gitlabPAT == null) {
            return
        }
        val url = "$host/api/v1/auth/jwt"
        // The exchange posts an empty JSON body; the only credential in the request is the
        // PRIVATE-TOKEN header.
        val requestBody = "".toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder().post(requestBody).header("PRIVATE-TOKEN", state.gitlabPAT!!).url(url).build()
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    // The expiry string stored here is later parsed by getCoderiderAuthToken as an
                    // ISO date-time, so the server's format must match it.
                    val tokenResponse = gson.fromJson(responseBody, TokenResponse::class.java)
                    state.coderiderAuthToken = tokenResponse.token
                    state.coderiderAuthTokenExpiredAt = tokenResponse.tokenExpiresAt
                    state.userId = tokenResponse.gitlabUserID
                    state.gitlabDistinctId = tokenResponse.gitlabId
                    state.userName = tokenResponse.gitlabUserName
                    // The host is saved only after a successful exchange, so a client built for
                    // another host makes that host the configured one once authentication
                    // succeeds.
                    if (host != null) {
                        state.coderiderServerHost = host
                    }
                } else {
                    // A successful response with no body is only logged, not thrown, so
                    // refreshMetaData goes on to syncModelConfig with the old token.
                    logger.error("CodeRider JWT body is null")
                }
            } else {
                handleErrorResponse(response)
            }
        }
    }

    /**
     * Never returns normally. Its message is the JSON detail field, falling back to the HTTP
     * reason phrase. If parsing fails, or a missing body makes the parsed object null, it is the
     * raw body text or the reason phrase. Example: a body of {"detail":"expired"} yields
     * "expired". The body is read here, so callers must not have consumed it.
     */
    private fun handleErrorResponse(response: Response) {
        val errorBody = response.body?.string()
        val errorMessage = try {
            val errorResponse = gson.fromJson(errorBody, ErrorResponse::class.java)
            errorResponse.detail ?: response.message
        } catch (e: Exception) {
            errorBody ?: response.message
        }
        throw CustomException(errorMessage)
    }

    /**
     * Unlike the other calls, failures here are swallowed: any error empties the knowledge-base
     * list and returns normally.
     */
    fun syncRagConfig() {
        try {
            val url = "$host/api/v1/rag/status"
            val request = Request.Builder()
                .url(url)
                .get()
                .header("Authorization", "Bearer $coderiderAuthToken")
                .header("PRIVATE-TOKEN", state.gitlabPAT ?: "")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // handleErrorResponse throws, so the parsing below runs only for successful
                    // responses.
                    handleErrorResponse(response)
                }

                val responseBody = response.body?.string() ?: throw IOException("Empty response body")
                val ragListType = object : TypeToken<List<Rag>>() {}.type
                val rags = gson.fromJson<List<Rag>>(responseBody, ragListType)
                CockpitConfiguration.instance.rags = rags
                // The selection defaults to the entries whose status is DONE only while it is
                // null. An existing selection, even an empty one, is kept as is.
                if(CockpitConfiguration.instance.selectedRags == null) {
                    val doneRags = rags.filter { it.status == "DONE" }
                    CockpitConfiguration.instance.selectedRags = doneRags
                }

            }
        } catch (e: Throwable) {
            // selectedRags is left untouched, so an earlier selection survives a failed sync while
            // the list itself is emptied.
            CockpitConfiguration.instance.rags = emptyList()
            e.printStackTrace()
        }
    }


    /**
     * Renames the knowledge base identified by rag.projectId. A 2xx response still counts as
     * failure unless its JSON success field is the text "true".
     */
    fun updateKnowledgeBaseName(rag: Rag, name: String?) {
        val url = "$host/api/v1/rag/name/update"

        val knowledgeBaseNameUpdateReq = KnowledgeBaseNameUpdateReq(
            rag.projectId,
            name
        )

        val requestBody = gson.toJson(knowledgeBaseNameUpdateReq).toRequestBody(JSON_MEDIA_TYPE)

        val request = createAuthenticatedPostRequest(url, requestBody)

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                handleErrorResponse(response)
            }
            val responseBody = response.body?.string() ?: throw IOException("Empty response body")
            val resp = gson.fromJson(responseBody, KnowledgeBaseCreateResp::class.java)
            // success is compared as a string: only "true" passes, and "false", null or any other
            // value throws with the server's message.
            if (resp.success != "true") {
                throw CustomException(resp.message)
            }
        }
    }

    /**
     * Sends only projectId; the same HTTP-status and success-field checks apply.
     */
    fun updateKnowledgeBase(rag: Rag) {
        val url = "$host/api/v1/rag/update"

        val knowledgeBaseUpdateReq = KnowledgeBaseUpdateReq(
            rag.projectId
        )

        val requestBody = gson.toJson(knowledgeBaseUpdateReq).toRequestBody(JSON_MEDIA_TYPE)

        val request = createAuthenticatedPostRequest(url, requestBody)

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                handleErrorResponse(response)
            }
            val responseBody = response.body?.string() ?: throw IOException("Empty response body")
            val resp = gson.fromJson(responseBody, KnowledgeBaseCreateResp::class.java)
            if (resp.success != "true") {
                throw CustomException(resp.message)
            }
        }
    }

    /**
     * kbType defaults to filebase and ref to null. Gson omits null fields by default, so a null
     * name or ref is left out of the JSON.
     */
    fun createKnowledgeBase(url: String, name: String?, kbType: KBType = KBType.filebase, ref: String? = null) {
        val apiUrl = "$host/api/v1/rag/create"


        val knowledgeBaseCreateReq = KnowledgeBaseCreateReq(
            url, name, kbType, ref
        )

        val requestBody = gson.toJson(knowledgeBaseCreateReq).toRequestBody(JSON_MEDIA_TYPE)

        val request = createAuthenticatedPostRequest(apiUrl, requestBody)

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                handleErrorResponse(response)
            }
            val responseBody = response.body?.string() ?: throw IOException("Empty response body")
            val resp = gson.fromJson(responseBody, KnowledgeBaseCreateResp::class.java)
            if (resp.success != "true") {
                throw CustomException(resp.message)
            }
        }
    }

    /**
     * Only the HTTP status is checked; the response body is ignored.
     */
    fun deleteKnowledgeBase(projectId: String) {
        val url = "$host/api/v1/rag/delete"
        val knowledgeBaseDeleteReq = KnowledgeBaseDeleteReq(
            projectId
        )

        val requestBody = gson.toJson(knowledgeBaseDeleteReq).toRequestBody(JSON_MEDIA_TYPE)

        val request = createAuthenticatedPostRequest(url, requestBody)

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                handleErrorResponse(response)
            }
        }
    }

    /**
     * Sends only the bearer token, without the PRIVATE-TOKEN header the other authenticated calls
     * add.
     */
    private fun syncModelConfig() {
        val url = "$host/api/v1/config"
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $coderiderAuthToken")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                handleErrorResponse(response)
            }
            val responseBody = response.body?.string() ?: throw IOException("Empty response body")
            val config = gson.fromJson(responseBody, ModelConfig::class.java)
            logger.info("User auth status synced. name=${state.userName}, id=${state.userId}, GitLab Host=${state.gitlabHost}, CodeRider Host=${state.coderiderServerHost}")
            // Once userUpdated is set, the user's default model choices are not overwritten by
            // server defaults; all fields below are replaced on every sync.
            if ( !state.userUpdated ) {
                state.defaultModel = config.defaultChatModel
                state.defaultCodeCompletionModel = config.defaultCodeModel
            }
            state.gitlabProjectPath = config.gitlabProjectPath
            state.gitlabHost = config.gitlabInstanceHost
            state.ragServerEndpoint = config.ragServerEndpoint
            state.dashboardOpen = config.dashboardOpen
            state.registryHost = config.modelRegistryHost
            // Models are picked by prefix, taking the first match in server order, or null if none
            // matches. For ["server-a","local-x","local-y"], localChatModel is local-x,
            // serverChatModel is server-a and maasChatModel is null.
            state.localChatModel = config.chatModels.firstOrNull { it.startsWith("local") }
            state.maasChatModel = config.chatModels.firstOrNull { it.startsWith("maas") }
            state.serverChatModel = config.chatModels.firstOrNull { it.startsWith("server") }
            state.localCodeModel = config.codeCompletionModels.firstOrNull { it.startsWith("local") }
            state.maasCodeModel = config.codeCompletionModels.firstOrNull { it.startsWith("maas") }
            state.serverCodeModel = config.codeCompletionModels.firstOrNull { it.startsWith("server") }

            // The params list becomes a map keyed by name, then JSON. Collectors.toMap throws on
            // duplicate names, which fails this step and so triggers a refreshMetaData retry. When
            // the params are null, the previous JSON string is kept.
            if (config.llmModelParams != null) {
                state.llmParamsJsonStr = Gson().toJson(config.llmModelParams.stream()
                    .collect(Collectors.toMap({ it.name }) { p -> p }))
            }
        }
    }

    /**
     * Sends no credentials. Every failure, including a non-2xx status, I/O or parse errors and the
     * CustomException thrown inside, is rethrown as a new CustomException carrying only the
     * message.
     */
    fun queryGitlabUrl(): String? {
        val url = "$host/api/v1/public/config"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw CustomException(response.message)
                }
                val responseBody = response.body?.string() ?: throw IOException("Empty response body")
                val config = gson.fromJson(responseBody, PublicModelConfig::class.java)
                logger.info("CodeRider connected to server successfully.")
                // Returning from inside use closes the response before the value leaves the
                // method.
                return config.gitlabInstanceHost
            }
        } catch (e: Exception) {
            throw CustomException(e.message)
        }
    }

    private fun createAuthenticatedPostRequest(url: String, requestBody: RequestBody): Request {
        return Request.Builder()
            .url(url)
            .post(requestBody)
            .header("Authorization", "Bearer $coderiderAuthToken")
            .header("PRIVATE-TOKEN", state.gitlabPAT ?: "")
            .build()
    }


    /**
     * Values are inserted as given, not percent-encoded, so callers must pass query-safe text. The
     * result always starts with "?", and an empty map yields just "?".
     */
    private fun createQueryString(params: Map<String, String>): String {
        return params.filterValues { it != null }
            .map { "${it.key}=${it.value}" }
            .joinToString("&", prefix = "?")
    }

    /**
     * A non-2xx response throws an IOException describing the response, not the server's detail
     * message. A missing or empty body makes Gson return null.
     */
    fun postIdeCommandCreate(req: PostIdeCommandCreateRequest) : PostIdeCommandCreateResponse? {
        val url = "$host/api/v1/instruction/create"

        val jsonBody = gson.toJson(req)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        val request = createAuthenticatedPostRequest(url, requestBody)

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return gson.fromJson(response.body?.string(), PostIdeCommandCreateResponse::class.java)
        }
    }
    /**
     * Serves only to build the query string for getIdeCommandById.
     */
    data class GetIdeCommandRequest(
        val id: String
    ) {
        fun toMap(): Map<String, String> {
            return mapOf("id" to this.id)
        }
    }

    fun getIdeCommandById(req: GetIdeCommandRequest) : GetIdeCommandResponse? {
        val url = "$host/api/v1/instruction/get" + createQueryString(req.toMap())
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", "Bearer $coderiderAuthToken")
            .header("PRIVATE-TOKEN", state.gitlabPAT ?: "")
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return gson.fromJson(response.body?.string(), GetIdeCommandResponse::class.java)
        }
    }

    /**
     * Unlike createQueryString, the HttpUrl builder percent-encodes each parameter.
     */
    fun getIdeCommandList(payload: GetCommandsRequest) : List<GetIdeCommandListResponseItem> {
        val url = "$host/api/v1/instructions".toHttpUrl().newBuilder()
            .addQueryParameter("page", payload.page.toString())
            .addQueryParameter("items_per_page", payload.itemsPerPage.toString())
            .addQueryParameter("sort_by", payload.sortBy)
            .addQueryParameter("sort_order", payload.sortOrder)
            .addQueryParameter("name", payload.name)
            .build()

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $coderiderAuthToken")
            .header("PRIVATE-TOKEN", state.gitlabPAT ?: "")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            val responseStr = response.body?.string()
            // Expects a top-level JSON object whose data member is an array of items.
            val items = gson.fromJson(JsonParser.parseString(responseStr).asJsonObject.get("data"), Array<GetIdeCommandListResponseItem>::class.java).toList()
            // isEnabled is set on the client for every returned item; it is not read from the
            // response.
            items.forEach { it.isEnabled = true }
            return items
        }
    }

    /**
     * Same flow as postIdeCommandCreate, but sent as a PUT.
     */
    fun putIdeCommandUpdate(req: PutIdeCommandUpdateRequest): PutIdeCommandUpdateResponse? {
        val url = "$host/api/v1/instruction/update"
        val jsonBody = gson.toJson(req)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $coderiderAuthToken")
            .header("PRIVATE-TOKEN", state.gitlabPAT ?: "")
            .put(requestBody)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
            return gson.fromJson(response.body?.string(), PutIdeCommandUpdateResponse::class.java)
        }
    }

    /**
     * The id parameters come from req.toMap and are passed through createQueryString, so they are
     * not encoded. Only the status is checked.
     */
    fun deleteIdeCommand(req: DeleteIdeCommandRequest) {
        val url = "$host/api/v1/instruction/delete" + createQueryString(req.toMap())

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $coderiderAuthToken")
            .header("PRIVATE-TOKEN", state.gitlabPAT ?: "")
            .delete()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Unexpected code $response")
        }
    }
}

/**
 * This charset-qualified type is used for the token and knowledge-base bodies; the instruction
 * calls use plain application/json.
 */
val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
/**
 * Being a var, this shared instance can be reassigned; getCoderiderAuthToken uses whichever
 * instance it holds at call time.
 */
var coderiderClient: CoderiderClient = CoderiderClient()

/**
 * Queues the work on the Swing event thread and returns at once. It clears credentials, closes the
 * window containing mainPanel if there is one, and then sets the status to NEEDS_LOGIN.
 */
fun logout() {
    SwingUtilities.invokeLater {
        logUserOut()
        val window = SwingUtilities.getWindowAncestor(mainPanel)
        window?.dispose()
        updateCodeRiderStatus(CodeRiderStatus.NEEDS_LOGIN)
    }
}

/**
 * Marks each known project as needing login, or none if the factory is null, then clears tokens
 * and the user name and id. gitlabPAT survives only when savePAT is true, and host and model
 * settings are kept.
 */
fun logUserOut() {
    projects.stream().forEach { project ->
        cockpitToolWindowFactory?.needLogin(project)
    }

    with(CockpitConfiguration.instance.state) {
        gitlabAccessToken = null
        gitlabRefreshToken = null
        wingsToken = null
        userName = null
        userId = null
        gitlabAccessTokenExpiredAt = null
        wingsTokenExpiredAt = null
        coderiderAuthToken = null
        coderiderAuthTokenExpiredAt = null
        if (!savePAT) {
            gitlabPAT = null
        }
    }
}


/**
 * Returns null without any network call when login is needed. Otherwise it refreshes when the
 * token is missing, or when a stored expiry is in the past; with no stored expiry there is no
 * refresh. Refresh errors and parse errors propagate. The returned token may be unchanged if
 * refreshToken skipped the exchange.
 */
fun getCoderiderAuthToken(): String? {
    val currentDateTime = LocalDateTime.now()
    // Parsing into LocalDateTime keeps only the local date and time fields, so the expiry is
    // compared with local wall-clock time.
    val formatter = DateTimeFormatter.ISO_DATE_TIME
    if (CockpitConfiguration.instance.needLogin()) {
        return null
    }
    if (CockpitConfiguration.instance.state.coderiderAuthToken == null) {
        coderiderClient.refreshMetaData()
    } else {
        val tokenExpiry = CockpitConfiguration.instance.state.coderiderAuthTokenExpiredAt?.let {
            LocalDateTime.parse(it, formatter)
        }
        if (tokenExpiry != null && currentDateTime.isAfter(tokenExpiry)) {
            coderiderClient.refreshMetaData()
        }
    }
    return CockpitConfiguration.instance.state.coderiderAuthToken
}
