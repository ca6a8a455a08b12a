/*
 * A webview "diff" command carrying code text and the msgId of the message it came from.
 */
package com.gitlab.norvanor.common

data class Diff(val command: String = "diff", val text: String, val msgId: String) : WebviewMessage()
