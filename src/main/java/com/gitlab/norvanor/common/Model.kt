package com.gitlab.norvanor.common

/**
 * A model the local runtime has (GET /api/tags).
 */
data class Model(val model: String, val details: Details? = null) {
    data class Details(val family: String? = null)
}
