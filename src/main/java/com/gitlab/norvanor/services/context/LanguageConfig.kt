package com.gitlab.norvanor.services.context

import kotlin.text.Regex

/**
 * blockEnd may be null, unlike the other markers; blockElseTest matches by regex.
 */
data class LanguageConfig (
    val blockStart: String,
    val blockElseTest: Regex,
    val blockEnd: String?,
    val commentStart: String
)
