/*
 * Holds one chat's engine name, optional server endpoint and instruction text.
 */
package com.gitlab.norvanor.services

data class Chat(
    val engine: String,
    val serverEndpoint: String?,
    val instruction: String
)
