package com.gitlab.norvanor.common

/**
 * Who wrote a chat message. The lower-case names are what the webview and the stored
 * conversations read.
 */
enum class Speaker {
    human, assistant, system
}
