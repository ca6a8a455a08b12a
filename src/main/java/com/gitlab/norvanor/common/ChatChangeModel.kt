package com.gitlab.norvanor.common

/**
 * The webview picked another model; key is "provider/name".
 */
data class ChatChangeModel(val command: String = "chatChangeModel", val key: String) : WebviewMessage()
