/*
 * Posted to the webview with type "chatConfig"; Gson writes the ChatConfig under
 * conversationSources.
 */
package com.gitlab.norvanor.common

data class ChatConfigReq(val type: String = "chatConfig", val conversationSources: ChatConfig) : ExtensionMessage()
