package com.gitlab.norvanor.common

/**
 * A good command
 */
 data class Good(
    /**
     * The type of the command
     */
    val command: String,
    /**
     * The ID of the message
     */
    val msgId: String
): WebviewMessage()
