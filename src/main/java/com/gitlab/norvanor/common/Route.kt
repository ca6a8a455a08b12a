package com.gitlab.norvanor.common

/**
 * Sends the webview to a page, e.g. "/chat" or "/login".
 */
data class Route(val type: String = "route", val path: String) : ExtensionMessage()
