/*
 * Posted to the webview with type "chatCurrentNode"; nodeId names a message in the conversation's
 * tree.
 */
package com.gitlab.norvanor.common

data class ChatCurrentNode(val type: String = "chatCurrentNode", val nodeId: String) : ExtensionMessage()
