/*
 * A webview "skipToFile" command naming the path of a file.
 */
package com.gitlab.norvanor.common

data class SkipToFile(val command: String = "skipToFile", val path: String) : WebviewMessage()
