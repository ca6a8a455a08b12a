package com.gitlab.norvanor.editor

import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Streams a model reply to the GitLab page: each change posts the response map with the text so far
 * in aiResultText; status goes from "streaming" to "finished" or "error".
 */
open class AiActionsCallbacks(
    private val response: MutableMap<String, Any?>,
    private val browser: JBCefBrowser
) : GenerationCallbacks {
    constructor(response: MutableMap<String, Any?>, editor: GitlabBrowserEditor) : this(response, editor.browser)

    private fun send(text: String?, status: String) {
        response["aiResultText"] = text
        response["status"] = status
        sendToWebview(response, browser)
    }

    override fun onChange(text: String, reasonText: String?) = send(text, "streaming")

    override fun onComplete(text: String?, reasonText: String?) =
        send(text ?: response["aiResultText"] as String?, "finished")

    override fun onError(error: Throwable) = send(error.message, "error")

    override fun onSensitive() = send(getMessage("sensitive_response"), "error")
}
