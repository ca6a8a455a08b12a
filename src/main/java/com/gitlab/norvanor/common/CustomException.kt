package com.gitlab.norvanor.common

/**
 * An error whose message is meant to be shown to the user.
 */
class CustomException(message: String?) : Exception(message)
