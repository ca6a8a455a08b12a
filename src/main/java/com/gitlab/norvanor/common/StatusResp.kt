package com.gitlab.norvanor.common

/**
 * Answer of the local runtime's /api/up: "ok" when it is up.
 */
data class StatusResp(val status: String)
