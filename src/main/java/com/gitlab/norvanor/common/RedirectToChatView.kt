/*
 * A message to the webview whose only field is its type, "redirectToChatView".
 */
package com.gitlab.norvanor.common

data class RedirectToChatView(val type: String = "redirectToChatView") : ExtensionMessage()
