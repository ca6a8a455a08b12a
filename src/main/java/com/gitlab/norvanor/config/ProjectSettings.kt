/*
 * Per-project settings state with one flag, off unless a stored value says otherwise.
 */
package com.gitlab.norvanor.config

data class ProjectSettings(
    var useCodeRagEnhanceCodeCompletion: Boolean = false
)
