package com.gitlab.norvanor.common

/**
 * The IDE theme as CSS variables for the webview.
 */
data class Theme(val type: String = "theme", val variables: Map<String, String>) : ExtensionMessage()
