/*
 * Extension message pairing a caller-supplied type tag with text.
 */
package com.gitlab.norvanor.common

data class ChatPasteIntoInput(var type: String, var text: String) : ExtensionMessage()
