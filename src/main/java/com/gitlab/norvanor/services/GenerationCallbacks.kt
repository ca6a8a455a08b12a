package com.gitlab.norvanor.services

/**
 * Receives a model's answer as it streams: the full text so far on each change, then the final
 * text, an error, or a sensitive-content stop.
 */
interface GenerationCallbacks {
    fun onChange(text: String, reasonText: String? = null)
    fun onComplete(text: String? = null, reasonText: String? = null)
    fun onError(error: Throwable)
    fun onSensitive()
}
