package com.gitlab.norvanor.editor

/**
 * Parts of the system prompt: main replaces the default text, prefix and suffix go around it.
 */
data class SystemCommandOpt(val main: String? = null, val prefix: String? = null, val suffix: String? = null)
