/*
 * Holds the chosen chat and code model names, each with a local-model flag.
 */
package com.gitlab.norvanor.common

data class UserModelConfig(
    val selectedChatModel: String,
    val enableLocalChatModel: Boolean,
    val selectedCodeModel: String,
    val enableLocalCodeModel: Boolean,
)
