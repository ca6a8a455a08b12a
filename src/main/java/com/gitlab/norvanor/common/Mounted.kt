/*
 * Webview message that carries nothing but a single command string.
 */
package com.gitlab.norvanor.common

data class Mounted(
    val command: String
): WebviewMessage()
