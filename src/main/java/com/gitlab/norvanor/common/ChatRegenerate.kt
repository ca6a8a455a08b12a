package com.gitlab.norvanor.common

/**
 * Asks again for the bot message msgId ("chatRegenerate" or "chatRegenerateSwitchClient").
 */
data class ChatRegenerate(val command: String, val msgId: String, val inPlace: Boolean) : WebviewMessage()
