/*
 * Immutable snapshot of login state, both host strings and a user id.
 */
package com.gitlab.norvanor.common

data class AuthStatus(
    val loggedIn: Boolean,
    val coderiderHost: String,
    val gitlabHost: String,
    val userId: String
)
