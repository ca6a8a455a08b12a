/*
 * OAuth token pair of access and refresh tokens, with expiry kept as a string.
 */
package com.gitlab.norvanor.common

data class OAuthToken(
    val accessToken: String,
    val expiresAt:String,
    val refreshToken: String)
