/*
 * Carries a nullable status plus optional Wings and GitLab login data.
 */
package com.gitlab.norvanor.common

data class Payload(val status: String?, val wings: WingsLoginData?, val gitlab: GitlabLoginData?)
