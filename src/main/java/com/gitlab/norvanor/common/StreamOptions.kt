package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

/**
 * Asks for token usage in the last chunk of a streamed reply.
 */
data class StreamOptions(@SerializedName("include_usage") val includeUsage: Boolean = true)
