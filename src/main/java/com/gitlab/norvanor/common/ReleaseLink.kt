package com.gitlab.norvanor.common

/**
 * An asset link of a GitLab release; name starts with "platform-arch".
 */
data class ReleaseLink(val name: String, val url: String)
