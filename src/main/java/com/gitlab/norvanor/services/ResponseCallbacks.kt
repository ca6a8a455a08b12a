package com.gitlab.norvanor.services

/**
 * Receives each parsed chunk of a streamed response, then its end or an error.
 */
interface ResponseCallbacks<T> {
    fun onChange(resp: T)
    fun onComplete()
    fun onError(error: Throwable)
}
