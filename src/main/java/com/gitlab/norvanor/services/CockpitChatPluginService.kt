/*
 * A project-level service pushes messages into the chat webview. It serializes each payload to
 * JSON and posts it with window.postMessage from a coroutine on the default dispatcher. The scope
 * is cancelled when the service is disposed. A top-level property rebuilds a ModelConfigReq from
 * CockpitConfiguration on every read, and handleError turns a failed request into a
 * "<command>Error" message for the browser.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.CRApiModelConfig
import com.gitlab.norvanor.common.ExtensionMessage
import com.gitlab.norvanor.common.ModelConfigReq
import com.gitlab.norvanor.common.UserModelConfig
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.utils.sendToWebview
import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.DumbAware
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.util.io.Ksuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class CockpitChatPluginService : Disposable, DumbAware {

    val gson: Gson = Gson()

    /**
     * The service owns this scope; after dispose cancels it, new launches are cancelled before
     * their block runs.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default)

    var workspacePaths: Array<String>? = null

    /** The unique id for this service instance. */
    var windowId: String = Ksuid.generate()

    private fun launchInScope(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch { block() }
    }


    override fun dispose() {
        // Cancel the coroutine scope when the service is being disposed
        coroutineScope.cancel()
    }

    /**
     * Wraps the payload in an envelope with messageType and data; messageId defaults to a fresh
     * Ksuid, e.g. type "ping" with data 1 posts
     * {"messageId":"<ksuid>","messageType":"ping","data":1}.
     */
    fun sendToWebview(
        messageType: String,
        data: Any?,
        messageId: String = Ksuid.generate(),
        cockpitChatWindow: CockpitChatWindow
    ) {
        val jsonData = gson.toJson(
            mapOf(
                "messageId" to messageId,
                "messageType" to messageType,
                "data" to data
            )
        )

        val jsCode = buildJavaScript(jsonData)

        // The catch only covers starting the coroutine; the script runs later, and a null webView
        // or browser skips it.
        try {
            launchInScope {
                val webView = cockpitChatWindow.webView
                webView?.cefBrowser?.executeJavaScript(jsCode, "", 0)
            }
        } catch (error: IllegalStateException) {
            println("Webview not initialized yet $error")
        }
    }

    /**
     * Serializes the given ExtensionMessage as it is, with no added envelope.
     */
    fun sendToWebview(extensionMessage: ExtensionMessage, cockpitChatWindow: CockpitChatWindow) {
        val jsonData = gson.toJson(extensionMessage)

        val jsCode = buildJavaScript(jsonData)

        try {
            launchInScope {
                val webView = cockpitChatWindow.webView
                webView?.cefBrowser?.executeJavaScript(jsCode, "", 0)
            }
        } catch (error: IllegalStateException) {
            println("Webview not initialized yet $error")
        }
    }

    /**
     * Embeds the JSON as an object literal, e.g. {"a":1} becomes window.postMessage({"a":1}, "*");
     * the "*" target origin posts to the page whatever its origin.
     */
    private fun buildJavaScript(jsonData: String): String {
        return "window.postMessage($jsonData, \"*\");"
    }
}

/**
 * Recomputed on every access, so it always reflects the current settings. Both model lists keep
 * the order local, maas, server and drop nulls, e.g. only local and server set gives [local,
 * server]. With no selected RAGs the id list is empty.
 */
val modelConfigReq: ModelConfigReq get() {
    val state = CockpitConfiguration.getInstance().state
    val selectedRags = CockpitConfiguration.getInstance().selectedRags
    val coderiderServerHost = state.coderiderServerHost
    val chatModels = listOfNotNull(state.localChatModel, state.maasChatModel, state.serverChatModel)
    val codeModels = listOfNotNull(state.localCodeModel, state.maasCodeModel, state.serverCodeModel)
    val defaultModel = CockpitConfiguration.getInstance().defaultModel
    val defaultCodeCompletionModel = CockpitConfiguration.getInstance().defaultCodeCompletionModel
    val gitlabProjectPath = state.gitlabProjectPath
    val gitlabHost = state.gitlabHost
    val ragServerEndpoint = state.ragServerEndpoint
    val selectedRAGIds = selectedRags?.map { it.path } ?: listOf()


    val llmParams = CockpitConfiguration.getInstance().getLLMParams()

    val defaultModelConfig = CRApiModelConfig(
        coderiderServerHost,
        chatModels,
        codeModels,
        defaultModel,
        defaultCodeCompletionModel,
        gitlabProjectPath,
        gitlabHost,
        ragServerEndpoint,
        selectedRAGIds,
        llmParams
    )

    val userModelConfig = UserModelConfig(
        CockpitConfiguration.getInstance().defaultModel,
        state.chatLocalModelDownloadEnabled,
        CockpitConfiguration.getInstance().defaultCodeCompletionModel,
        state.codeCompletionLocalModelDownloadEnabled
    )

    return ModelConfigReq(defaultModelConfig = defaultModelConfig, userModelConfig = userModelConfig)
}

/**
 * For example, command "getModels" with code "500" and errMsg "timeout" sends type
 * "getModelsError" and message "RequestError: getModels\nStatus Code: 500\nMessage: timeout"; a
 * null code or errMsg appears as "null".
 */
fun handleError(
    browser: JBCefBrowser, command: String, requestId: String, code: String? = null,
    errMsg: String? = null,
    status: String? = null
) {
    val message = mapOf<String, Any?>(
        "type" to "${command}Error",
        "requestId" to requestId,
        "message" to "RequestError: ${command}\nStatus Code: $code\nMessage: $errMsg",
        "status" to status,
    )
    sendToWebview(message, browser)
}



/**
 * Returns a fixed selection built from two zeros and three empty strings.
 */
fun getActiveFileSelectionMock(): ActiveFileSelection {
    return ActiveFileSelection(0, 0, "", "", "")
}
