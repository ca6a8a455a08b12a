/*
 * Holds a type string, a list of JSON issue objects and an untyped signal value.
 */
package com.gitlab.norvanor.common

import com.google.gson.JsonObject

data class Config(
    val type: String,
    val issues: List<JsonObject>,
    val signal: Any,
)
