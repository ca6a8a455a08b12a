/*
 * Holds an optional detail text, which is null when none is given.
 */
package com.gitlab.norvanor.client

data class ErrorResponse(
    val detail: String? = null,
)
