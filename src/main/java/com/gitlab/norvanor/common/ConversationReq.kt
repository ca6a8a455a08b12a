/*
 * Posts a whole conversation, with its message tree, to the webview under type "conversation".
 */
package com.gitlab.norvanor.common

data class ConversationReq(val type: String = "conversation", val conversation: Conversation) : ExtensionMessage()
