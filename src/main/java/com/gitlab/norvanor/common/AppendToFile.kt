/*
 * A WebviewMessage carrying a command and text; msgId defaults to null when omitted.
 */
package com.gitlab.norvanor.common

data class AppendToFile(
    val command: String,
    val text: String,
    val msgId: String? = null
) : WebviewMessage()
