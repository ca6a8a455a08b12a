/*
 * Holds the GitLab instance host, read from the "gitlab_instance_host" JSON key.
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

data class PublicModelConfig(
    @SerializedName("gitlab_instance_host")
    val gitlabInstanceHost: String,
)
