package com.gitlab.norvanor.common

/**
 * type defaults to "globalStatus", so constructing this needs only the status map.
 */
data class GlobalStatus(
    /**
     * The type of the command
     */
    var type: String = "globalStatus",
    /**
     * The payload of the command
     */
    var status: Map<String, String>

) : ExtensionMessage()
