package com.gitlab.norvanor.common

/**
 * A generic get response
 */
data class GetResponse<T>(
    /**
     * The type of the get response
     */
    var type: String,
    /**
     * The payload of the get response
     */
    var payload: T,
    var requestId: String? = null
) : ExtensionMessage()
