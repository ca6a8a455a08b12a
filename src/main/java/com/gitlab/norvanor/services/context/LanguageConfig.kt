package com.gitlab.norvanor.services.context

import kotlin.text.Regex

/**
 * endBlock may be null, unlike the other markers; blockMiddle matches by regex.
 */
data class LanguageConfig (
    val startBlock: String,
    val blockMiddle: Regex,
    val endBlock: String?,
    val commentStart: String
)
