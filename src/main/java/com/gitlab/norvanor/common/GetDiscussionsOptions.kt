/*
 * Carries an issuable as a JSON object, plus an optional cursor that defaults to null.
 */
package com.gitlab.norvanor.common

import com.google.gson.JsonObject

data class GetDiscussionsOptions(
    val issuable: JsonObject,
    val endCursor: String? = null
)
