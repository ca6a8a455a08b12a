/*
 * Wraps a single non-null instance URL string in a data class.
 */
package com.gitlab.norvanor.common

data class GetPublicConfig(
    val instanceUrl: String,
)
