/*
 * Carries character and millisecond limits, plus an optional preload flag that is null by default.
 */
package com.gitlab.norvanor.services.context

data class Hints (
    val maxChars: Int,
    val maxMs: Int,
    val isPreload: Boolean? = null
)
