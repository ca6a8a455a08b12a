/*
 * Holds login details: host, user id and state, token and its expiry as text.
 */
package com.gitlab.norvanor.common

data class WingsLoginData(
    val host: String,
    val userId: Int,
    val userState: String,
    val token: String,
    val tokenExpiresAt: String
)
