/*
 * Pushes IDE data into an embedded JCEF browser by serializing it to JSON with Gson and running a
 * window.postMessage script in the page. The sendToWebview overloads take either a browser
 * directly or a project, from which the chat window's webView is looked up; every path ends in
 * buildJavaScript and then executeWebCode. Scripts run from a shared Default-dispatcher coroutine
 * scope. The file also provides launch helpers for the Default and IO scopes and derives a
 * secondary background color from the editor scheme.
 */
package com.gitlab.norvanor.utils

import com.gitlab.norvanor.common.ExtensionMessage
import com.gitlab.norvanor.common.Theme
import com.gitlab.norvanor.services.WebThemeController
import com.gitlab.norvanor.toolWindow.getCockpitChatWindow
import com.google.gson.Gson
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import java.awt.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This scope is private and never cancelled here, so launched work is not tied to any project or
 * window lifetime.
 */
private val webExecuteScope = CoroutineScope(Dispatchers.Default)

fun webLaunchInScope(block: suspend CoroutineScope.() -> Unit) {
    webExecuteScope.launch { block() }
}

fun getThemeName(): String {
    val theme = WebThemeController.getTheme()
    // Reduces the theme to the two strings "dark" or "light".
    return if (theme.isDark) "dark" else "light"
}

fun updateTheme(webView: JBCefBrowser) {
    val theme = WebThemeController.getTheme()
    // Only the theme's variables are sent, not its dark flag.
    val message = Theme(variables = theme.variables)

    sendToWebview(message, webView)
}


fun executeWebCode(code: String, webView: JBCefBrowser) {
    // The script runs inside the launched coroutine, so an exception from executeJavaScript is
    // raised there rather than in the caller's try block.
    webLaunchInScope {
        webView.cefBrowser.executeJavaScript(code, "", 0)
    }
}

fun sendToWebview(extensionMessage: ExtensionMessage, webView: JBCefBrowser) {
    val jsonData = Gson().toJson(extensionMessage)
    val jsCode = buildJavaScript(jsonData)

    try {
        executeWebCode(jsCode, webView)
    } catch (error: IllegalStateException) {
        println("Webview not initialized yet $error")
    }
}

/**
 * jsonData is inserted as-is, so it must already be a valid JavaScript expression; a missing
 * window or webView makes this a no-op.
 */
fun sendToWebview(jsonData: String, project: Project) {
    val window = getCockpitChatWindow(project)
    val jsCode = buildJavaScript(jsonData)
    try {
        window?.webView?.let { webView ->
            executeWebCode(jsCode, webView)
        }
    } catch (error: IllegalStateException) {
        println("Webview not initialized yet $error")
    }
}

fun sendToWebview(extensionMessage: Map<String, Any>, project: Project) {
    val window = getCockpitChatWindow(project)

    try {
        // A Map<String, Any> is also a Map<String, Any?>, so this call resolves to the browser
        // overload below.
        window?.webView?.let({ webView ->
            sendToWebview(
                extensionMessage = extensionMessage,
                webView = webView
            )
        })
    } catch (error: IllegalStateException) {
        println("Webview not initialized yet $error")
    }
}

fun sendToWebview(extensionMessage: ExtensionMessage, project: Project) {
    val window = getCockpitChatWindow(project)
    val jsonData = Gson().toJson(extensionMessage)
    val jsCode = buildJavaScript(jsonData)
    try {
        window?.webView?.let { webView ->
            executeWebCode(jsCode, webView)
        }
    } catch (error: IllegalStateException) {
        println("Webview not initialized yet $error")
    }
}

fun sendToWebview(extensionMessage: Map<String, Any?>, webView: JBCefBrowser) {
    val jsonData = Gson().toJson(extensionMessage)
    val jsCode = buildJavaScript(jsonData)
    try {
        executeWebCode(jsCode, webView)
    } catch (error: IllegalStateException) {
        println("Webview not initialized yet $error")
    }
}

fun buildJavaScript(jsonData: String): String {
    // For {"type":"x"} this yields window.postMessage({"type":"x"}, "*");, and the "*" target
    // origin posts it whatever the page's origin.
    return """window.postMessage($jsonData, "*");"""
}

fun defaultLaunchInScope(block: suspend CoroutineScope.() -> Unit) {
    defaultExecuteScope.launch { block() }
}

fun ioLaunchInScope(block: suspend CoroutineScope.() -> Unit) {
    ioExecuteScope.launch { block() }
}

private val defaultExecuteScope = CoroutineScope(Dispatchers.Default)
private val ioExecuteScope = CoroutineScope(Dispatchers.IO)

// Shifts the editor background slightly: darker on light themes, lighter on dark ones.
fun getSecondaryDark(): Color {
    val globalScheme: EditorColorsScheme = EditorColorsManager.getInstance().globalScheme
    val defaultBackground = globalScheme.defaultBackground
    // Weighted luminance: a background of (200,200,200) gives about 200, which is above 128, so
    // the result is (180,180,180).
    val grayscale = (defaultBackground.red * 0.3 + defaultBackground.green * 0.59 + defaultBackground.blue * 0.11).toInt()
    var adjustedRed = 0
    var adjustedGreen = 0
    var adjustedBlue = 0
    val tint = 20
    // A grayscale of exactly 128 counts as dark and is lightened; the clamps keep each channel
    // within 0..255.
    if (grayscale > 128) {
        adjustedRed = maxOf(0, defaultBackground.red - tint)
        adjustedGreen = maxOf(0, defaultBackground.green - tint)
        adjustedBlue = maxOf(0, defaultBackground.blue - tint)
    } else {
        adjustedRed = minOf(255, defaultBackground.red + tint)
        adjustedGreen = minOf(255, defaultBackground.green + tint)
        adjustedBlue = minOf(255, defaultBackground.blue + tint)
    }
    return Color(adjustedRed, adjustedGreen, adjustedBlue)
}
