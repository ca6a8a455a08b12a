package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.ExtensionMessage
import com.google.gson.Gson
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.DumbAware
import com.intellij.util.io.Ksuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One instance per project. Disposal cancels the scope, so sends not yet run are dropped.
 */
@Service(Service.Level.PROJECT)
class CockpitChatPluginService : Disposable, DumbAware {

    val gson: Gson = Gson()

    /**
     * Dispatchers.Default, so executeJavaScript runs off the UI thread.
     */
    private val mainCoroutineScope = CoroutineScope(Dispatchers.Default)

    /**
     * Null until set.
     */
    var workspacePaths: Array<String>? = null

    /** The unique id for this service instance. */
    var windowId: String = Ksuid.generate()

    private fun launchInMainScope(block: suspend CoroutineScope.() -> Unit) {
        mainCoroutineScope.launch { block() }
    }


    override fun dispose() {
        // Cancel the main coroutine scope when the service is being disposed
        mainCoroutineScope.cancel()
    }

    /**
     * Wraps data as {messageId, messageType, data}. Each call gets a fresh KSUID unless messageId
     * is passed.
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

        // Only the launch call is inside the try. Errors thrown inside the coroutine are not
        // caught here.
        try {
            launchInMainScope {
                val webView = cockpitChatWindow.webView
                // A null webView or browser drops the message without notice.
                webView?.cefBrowser?.executeJavaScript(jsCode, "", 0)
            }
        } catch (error: IllegalStateException) {
            println("Webview not initialized yet $error")
        }
    }

    fun sendToWebview(extensionMessage: ExtensionMessage, cockpitChatWindow: CockpitChatWindow) {
        val jsonData = gson.toJson(extensionMessage)

        val jsCode = buildJavaScript(jsonData)

        try {
            launchInMainScope {
                val webView = cockpitChatWindow.webView
                webView?.cefBrowser?.executeJavaScript(jsCode, "", 0)
            }
        } catch (error: IllegalStateException) {
            println("Webview not initialized yet $error")
        }
    }

    /**
     * A targetOrigin of "*" delivers the message whatever the page's origin.
     */
    private fun buildJavaScript(jsonData: String): String {
        return "window.postMessage($jsonData, \"*\");"
    }
}
