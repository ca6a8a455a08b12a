/*
 * Login reply holding a status, plus an optional reason and optional per-service login data.
 */
package com.gitlab.norvanor.common

data class LoginResponse(
    val status: String,
    val statusReason: String?=null,
    val wings: WingsLoginData?=null,
    val gitlab: GitlabLoginData?=null,
)
