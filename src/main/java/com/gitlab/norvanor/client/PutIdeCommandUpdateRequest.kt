/*
 * Only id is required; name, description and prompt default to null when omitted.
 */
package com.gitlab.norvanor.client

data class PutIdeCommandUpdateRequest(
    val id: Int,
    val name: String? = null,
    val description: String? = null,
    val prompt: String? = null
)
