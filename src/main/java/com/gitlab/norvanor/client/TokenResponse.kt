/*
 * Carries a token, its expiry kept as a string, and user identity fields.
 */
package com.gitlab.norvanor.client

data class TokenResponse(
    val token: String,
    val tokenExpiresAt: String,
    val gitlabId: String,
    val gitlabUserID: String,
    val gitlabUserName: String
)
