/*
 * Pairs a command name and request id with a payload of any type.
 */
package com.gitlab.norvanor.client

data class PostIdeRequest<T>(
    val command: String,
    val requestId: String,
    val payload: T
)
