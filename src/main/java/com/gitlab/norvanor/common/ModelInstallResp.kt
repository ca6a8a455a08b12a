/*
 * Model install status, with nullable digest and total and completed counts.
 */
package com.gitlab.norvanor.common

data class ModelInstallResp(
    val status: String,
    val digest: String?,
    val total: Long?,
    val completed: Long?,
)
