/*
 * Holds a host, a username and a numeric user ID, which are all required, while PAT, oauthToken
 * and gitlabId are optional and default to null.
 */
package com.gitlab.norvanor.common

data class GitlabLoginData(
    val host: String,
    val username: String,
    val userId: Int,
    val PAT: String? = null,
    val oauthToken: OAuthToken? = null,
    val gitlabId: String? = null
)
