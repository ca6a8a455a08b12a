package com.gitlab.norvanor.common

/**
 * Payload of getLastPATResponse: the saved personal access token, or null.
 */
data class SavedPat(val pat: String?)
