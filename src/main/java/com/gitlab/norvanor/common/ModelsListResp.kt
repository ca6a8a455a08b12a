/*
 * Response wrapper around a list of Model entries, which is reassignable.
 */
package com.gitlab.norvanor.common

data class ModelsListResp(
    var models: List<Model>
)
