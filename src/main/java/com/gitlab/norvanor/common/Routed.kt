package com.gitlab.norvanor.common

/**
 * The webview has shown page, e.g. "/chat" or "/issue_mr".
 */
data class Routed(val command: String = "routed", val page: String) : WebviewMessage()
