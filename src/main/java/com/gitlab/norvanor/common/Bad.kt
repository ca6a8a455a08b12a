/*
 * A WebviewMessage with only a command and a msgId that cannot be null.
 */
package com.gitlab.norvanor.common

data class Bad(val command: String, val msgId: String) : WebviewMessage()
