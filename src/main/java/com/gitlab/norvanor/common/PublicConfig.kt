/*
 * Holds a mutable GitLab instance host and app id, which Gson reads and writes under snake_case
 * JSON keys.
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

data class PublicConfig(
    @SerializedName("gitlab_instance_host")
    var gitlabInstanceHost: String,
    @SerializedName("gitlab_app_id")
    var gitlabAppId: String
)
