package com.gitlab.norvanor.common

/**
 * State of a chat message; a bot reply is streaming until it is finished, aborted or in error.
 */
enum class Status {
    streaming, finished, aborted, error
}
