package com.gitlab.norvanor.common

/**
 * One message of a model request or of a streamed model reply.
 */
data class Message(val role: Role, val content: String)
