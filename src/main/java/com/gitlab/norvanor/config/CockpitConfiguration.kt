/*
 * Keeps the plugin's settings in one PluginState bean that the IntelliJ platform saves through
 * getState and restores through loadState. Rag lists and LLM parameters are stored as JSON strings
 * in that bean and decoded with Gson on every read. The model getters match a configured default
 * against the local, maas and server candidates and fall back in that order. needLogin checks the
 * stored credentials and token expiry, and tries a metadata refresh through a newly built client
 * before logging out. Two extension functions at the end copy a Rag into a select item or into a
 * fresh Rag.
 */
package com.gitlab.norvanor.config

import com.gitlab.norvanor.client.CoderiderClient
import com.gitlab.norvanor.client.coderiderClient
import com.gitlab.norvanor.client.logout
import com.gitlab.norvanor.common.ChatModels
import com.gitlab.norvanor.common.CodeCompletionModels
import com.gitlab.norvanor.common.CustomException
import com.gitlab.norvanor.common.LLMParam
import com.gitlab.norvanor.common.Rag
import com.gitlab.norvanor.common.RagSelectItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.ui.JBColor
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The platform writes the state to the XML file named in Storage, so renaming that file means
 * settings saved under the old name are not read back.
 */
@State(
    name = "com.gitlab.norvanor.config.Configuration",
    storages = [Storage(value = "cockpit-plugin-configure-1.7.1.xml")]
)
class CockpitConfiguration : PersistentStateComponent<CockpitConfiguration.PluginState> {
    /**
     * loadState replaces this object as a whole, and every getter reads through it, so no getter
     * keeps a stale copy.
     */
    private var config = PluginState()
    private val thinkSuffix: String = ":thinking"

    class PluginState {
        val jettyHost = "http://localhost:21318"
        var defaultModel = "maas/maas-chat-model"
        var defaultCodeCompletionModel = "maas/maas-completion-model"
        var shouldDoMultiline: Boolean = false
        var chatEnabled = true
        var chatLocalModelDownloadEnabled = false
        var codeCompletionEnabled = true
        var codeCompletionUseLocalFileEnabled = false
        var codeCompletionLocalModelDownloadEnabled = false
        var codeCompletionDebounceInterval = 400L
        var neverShowFeedback = false
        var gitlabAccessToken: String? = null
        /**
         * coderiderAuthTokenExpiredAt must use the exact pattern that needLogin parses, with six
         * fraction digits.
         */
        var gitlabAccessTokenExpiredAt: String? = null
        var gitlabRefreshToken: String? = null
        var savePAT: Boolean = false
        var gitlabPAT: String? = null
        var gitlabHost: String = "https://code.example"
        var wingsToken: String? = null
        var wingsTokenExpiredAt: String? = null
        var userName: String? = null
        var userId: String? = null
        var gitlabDistinctId: String? = ""
        var gitlabProjectPath: String? = "gitlab-cn/coderider/assets"
        var ragServerEndpoint: String? = "https://rag.code.example"
        var coderiderServerHost: String = "https://assistant.code.example"
        var gitforgeAssistantHost: String = "https://assistant.gitforge.example"
        var analyticsServerUrl: String = "https://datasink.example/sa?project=production&token=SA_TOKEN_PLACEHOLDER"
        var coderiderAuthToken : String? = null
        var coderiderAuthTokenExpiredAt : String? = null
        var localChatModel: String? = "local/local-chat-model:latest"
        var maasChatModel: String? = "maas/maas-chat-model"
        var serverChatModel: String? = null
        var localCodeModel: String? = "local/local-completion-model:latest"
        var maasCodeModel: String? = "maas/maas-completion-model"
        var serverCodeModel: String? = null
        /**
         * Holds the Gson JSON of a List<Rag> and is read and written only through the rags
         * property.
         */
        var ragsJson: String? = null
        var selectedRagsJson: String? = null
        var dashboardOpen = false
        var registryHost: String? = "http://registry.code.example"
        /**
         * A JSON object whose keys are model names with any provider prefix before the first slash
         * removed, as getLLMParam looks them up.
         */
        var llmParamsJsonStr: String? = null
        var showHint = false
        var trustAllSsl = false
        var defaultChatLanguageIndex: Int = 0
        var defaultChatLanguage: String = "zh-CN"
        var defaultCommitLanguageIndex: Int = 0
        var defaultCommitLanguage: String = "zh-CN"
        var userUpdated: Boolean = false
        var cliLatestSHA: String? = null
        var inlineButtonEnable: Boolean = true
        var debugMode: Boolean = true
        var debugVerboseMode: Boolean = false
        /**
         * Stores gray as a packed RGB int.
         */
        var codeCompletionColor: Int = JBColor.GRAY.rgb
    }

    fun getDomain(): String = state.gitlabHost.substringAfter("//")

    /**
     * Each read decodes a new list, so changes to the returned list are lost unless the list is
     * assigned back.
     */
    var rags: List<Rag>? get() {
        if(state.ragsJson == null) return null
        val gson = Gson()
        val type = object : TypeToken<List<Rag>>() {}.type
        return gson.fromJson(state.ragsJson, type)
    }

    set(rags) {
        if (rags == null) {
            state.ragsJson = null
            return
        }
        val gson = Gson()
        state.ragsJson = gson.toJson(rags)
    }

    /**
     * Returns the first rag with that projectId, or null when none matches or no rags are stored.
     */
    fun getRagByKbId(kbId: String): Rag? {
        return this.rags?.firstOrNull { it.projectId == kbId }
    }

    /**
     * The getter keeps only selections whose projectId is still in rags: selected [A, B] with rags
     * [B] gives [B], and when rags is null the result is an empty list, not null.
     */
    var selectedRags: List<Rag>? set(rags) {
        if (rags == null) {
            state.selectedRagsJson = null
            return
        }
        val gson = Gson()
        state.selectedRagsJson = gson.toJson(rags)
    }

    get() {
        if(state.selectedRagsJson == null) return null
        val gson = Gson()
        val rags: List<Rag> = gson.fromJson(state.selectedRagsJson, object : TypeToken<List<Rag>>() {}.type)
        val ragsIds: Set<String> = this.rags?.map { it.projectId }?.toSet() ?: setOf()
        return rags.filter { ragsIds.contains(it.projectId) }
    }

    override fun loadState(state: PluginState) {
        this.config = state
    }

    private fun defaultModelExists(
        defaultModel: String?,
        localModel: String?,
        maasModel: String?,
        serverModel: String?
    ): Boolean {
        // Null inputs count as equal, so a null default with a null serverModel passes and comes
        // back as null.
        return defaultModel == localModel || defaultModel == maasModel || defaultModel == serverModel
    }

    fun getDefaultModelOrFallback(
        defaultModel: String?,
        localModel: String?,
        maasModel: String?,
        serverModel: String?
    ): String? {
        if (defaultModelExists(defaultModel, localModel, maasModel, serverModel)) {
            return defaultModel
        }
        // Example: default "x" matches no candidate and local is null because downloads are off,
        // so the maas model is returned.
        return localModel ?: maasModel ?: serverModel
    }

    /**
     * Goes through the chat resolution, so a thinking suffix on the stored default survives.
     */
    val defaultModel: String get() = getExistsChatModel(config.defaultModel)

    fun getThinkSuffix(): String {
        return thinkSuffix
    }

    // The thinking suffix is stripped for the lookup and appended again to the resolved model.
    fun getExistsChatModel(model: String): String {
        // "maas/maas-chat-model:thinking" is looked up as "maas/maas-chat-model" and the suffix is
        // added back; if every candidate is null the result is just ":thinking".
        val suffix = if (model.endsWith(thinkSuffix)) thinkSuffix else ""
        val modelWithoutSuffix = model.removeSuffix(suffix)
        return getDefaultModelOrFallback(
            modelWithoutSuffix, if (config.chatLocalModelDownloadEnabled) config.localChatModel else null,
            config.maasChatModel, config.serverChatModel
        )
            .orEmpty() + suffix
    }

    /**
     * Same fallback as chat, but with no suffix handling; gives "" when every candidate is null.
     */
    val defaultCodeCompletionModel: String get() = getDefaultModelOrFallback(
        config.defaultCodeCompletionModel,
        if (config.codeCompletionLocalModelDownloadEnabled) config.localCodeModel else null,
        config.maasCodeModel,
        config.serverCodeModel
    )
        ?: ""

    /**
     * Returns the index of the first entry whose key contains the stored default, or 0 if none
     * does. With local models off, the index is counted in the list without keys starting with
     * "local", so it fits a list that leaves those out.
     */
    fun getDefaultModelIndex(isLocalModelEnabled: Boolean): Int {
        if (isLocalModelEnabled) {
            ChatModels.models().forEach {
                if (it.key.contains(config.defaultModel)) {
                    return ChatModels.models().indexOf(it)
                }
            }
        } else {
            ChatModels.models().filter { !it.key.startsWith("local") }.forEach {
                if (it.key.contains(config.defaultModel)) {
                    return ChatModels.models().filter { !it.key.startsWith("local") }.indexOf(it)
                }
            }
        }
        return 0
    }

    fun getDefaultCodeCompletionModelIndex(isLocalModelEnabled: Boolean): Int {
        if (isLocalModelEnabled) {
            CodeCompletionModels.models().forEach {
                if (it.key.contains(config.defaultCodeCompletionModel)) {
                    return CodeCompletionModels.models().indexOf(it)
                }
            }
        } else {
            CodeCompletionModels.models().filter { !it.key.startsWith("local") }.forEach {
                if (it.key.contains(config.defaultCodeCompletionModel)) {
                    return CodeCompletionModels.models().filter { !it.key.startsWith("local") }.indexOf(it)
                }
            }
        }
        return 0
    }

    /**
     * Stores the value as given; it is matched against the candidates only when defaultModel is
     * read.
     */
    fun setDefaultModel(model: String) {
        config.defaultModel = model
    }

    /**
     * Returns true when the PAT, auth token or user name is missing, or when the token has expired
     * and cannot be refreshed.
     */
    fun needLogin(): Boolean {
        val state = state
        if (state.gitlabPAT == null) return true
        if (state.coderiderAuthToken == null) return true
        if (state.userName == null) return true
        val formatter = DateTimeFormatter.ofPattern(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS"
        )
        val ret = LocalDateTime.parse(
            state.coderiderAuthTokenExpiredAt!!,
            formatter
        ).isBefore(LocalDateTime.now())
        // An expired token that refreshes gives false; only a failed refresh logs out and returns
        // true.
        return if (ret) {
            if (!isTokenRefreshable()) {
                logout()
                return true
            }
            false
        } else false
    }

    private fun isTokenRefreshable(): Boolean {
        // Replaces the shared coderiderClient with one built from the configured server host, so
        // later users of that variable get this client.
        coderiderClient = CoderiderClient(getInstance().state.coderiderServerHost)
        return try {
            // Any exception, not just CustomException, counts as not refreshable.
            coderiderClient.refreshMetaData()
            true
        } catch (e: CustomException) {
            e.printStackTrace()
            false
        } catch (e: Throwable) {
            e.printStackTrace()
            false
        }
    }

    fun getLLMParam(name: String): LLMParam? {
        val gson = Gson()
        if (this.getState().llmParamsJsonStr.isNullOrBlank()) return null
        val llmParams: Map<String, LLMParam> = gson.fromJson(
            this.getState().llmParamsJsonStr,
            object : TypeToken<Map<String, LLMParam>>() {}.type
        )
        // "maas/model-x" becomes "model-x"; only the first slash is removed, so "a/b/c" becomes
        // "b/c".
        val key = if (name.contains("/")) name.substringAfter("/") else name
        return llmParams[key]
    }

    /**
     * Parses the JSON again on every call and returns an empty list when the string is null or
     * blank.
     */
    fun getLLMParams(): List<LLMParam> {
        val gson = Gson()
        if (this.getState().llmParamsJsonStr.isNullOrBlank()) return emptyList()
        val llmParams: Map<String, LLMParam> = gson.fromJson(
            this.getState().llmParamsJsonStr,
            object : TypeToken<Map<String, LLMParam>>() {}.type
        )
        return llmParams.values.toList()
    }

    companion object {
        fun getInstance(): CockpitConfiguration {
            return service<CockpitConfiguration>()
        }

        /**
         * Giving the getter the JVM name "instance" stops it clashing with getInstance() above,
         * which would otherwise have the same JVM signature.
         */
        @get:JvmName("instance")
        val instance: CockpitConfiguration get() = getInstance()
    }

    /**
     * Returns the live bean rather than a copy; the platform serializes whatever it holds.
     */
    override fun getState(): PluginState {
        return config
    }

    fun getConfig(): PluginState = config
}

/**
 * filePath is filled from path as well, and the item is always marked as in the plugin list.
 */
fun Rag.toRagSelectItem(): RagSelectItem {
    return RagSelectItem(
        path = this.path,
        filePath = this.path,
        inPluginList = true,
        status = this.status,
        projectId = this.projectId,
        name = this.name,
        kbType = this.kbType
    )
}

/**
 * Builds a new Rag from these five fields only.
 */
fun Rag.toRagStatus(): Rag {
    return Rag(
        projectId = this.projectId,
        status = this.status,
        path = this.path,
        name = this.name,
        kbType = this.kbType
    )
}
