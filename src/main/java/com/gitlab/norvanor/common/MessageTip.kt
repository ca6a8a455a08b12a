package com.gitlab.norvanor.common

/**
 * A tip shown in the webview; level is e.g. "error".
 */
data class MessageTip(
    var type: String = "messageTip",
    var level: String,
    var message: String,
) : ExtensionMessage()
