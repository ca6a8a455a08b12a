package com.gitlab.norvanor.common

/**
 * type is "message" for a whole message or "codeBlock" for a code block.
 */
data class Copy(val command: String = "copy", val text: String?, val msgId: String, val type: String) : WebviewMessage()
