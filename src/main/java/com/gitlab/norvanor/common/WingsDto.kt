/*
 * Generic wrapper pairing a string code with a typed data payload.
 */
package com.gitlab.norvanor.common

data class WingsDto<T>(
    val code: String,
    val data: T
)
