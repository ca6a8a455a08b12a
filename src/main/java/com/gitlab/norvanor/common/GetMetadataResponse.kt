/*
 * Holds two non-null URL strings, wingsUrl and gitlabUrl, together as one value.
 */
package com.gitlab.norvanor.common

data class GetMetadataResponse(
    val wingsUrl: String,
    val gitlabUrl: String
)
