/*
 * Streams a chat answer into one bot message. Each chunk updates the message text and the view,
 * and the first chunk also records time-to-first-token. When the stream ends, by completion or by
 * error, the message is saved as final, the status returns from thinking to logged in, and the
 * conversation title is refreshed. Errors show a tip in the chat window unless the stream was
 * cancelled, and they always leave the message aborted.
 */
package com.gitlab.norvanor.chat

import com.gitlab.norvanor.common.ChatMessage
import com.gitlab.norvanor.common.Conversation
import com.gitlab.norvanor.common.MessageTip
import com.gitlab.norvanor.common.Status
import com.gitlab.norvanor.common.getMessage
import com.gitlab.norvanor.constants.logger
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.gitlab.norvanor.services.CockpitChatPluginService
import com.gitlab.norvanor.services.CodeRiderStatus
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.services.TrackService
import com.gitlab.norvanor.toolWindow.getCockpitChatWindow
import com.intellij.openapi.project.Project
import okhttp3.internal.http2.StreamResetException

class RagCallbacks(
    private val botMsg: ChatMessage,
    private val conv: Conversation,
    private val project: Project,
    private val startTime: Long,
    private val payloadTextInput: String
) : GenerationCallbacks {

    /**
     * True until the first chunk arrives, so time-to-first-token is tracked once per answer.
     */
    var first = true

    override fun onChange(text: String, reasonText: String?) {
        updateCodeRiderStatus(CodeRiderStatus.THINKING)
        botMsg.text = text
        botMsg.reasoningText = reasonText
        botMsg.displayText = text
        ChatHandler.updateMessage(conv, false, project, botMsg)

        if (first) {
            try {
                val firstResponseTime = System.currentTimeMillis()
                // Measured from the caller's startTime: a start at 1000 ms and a first chunk at
                // 1450 ms give 450 ms.
                val duration: Long = firstResponseTime - startTime
                // The model is looked up by project rather than taken from conv. A missing entry
                // throws and is only logged, and first still flips to false.
                TrackService.TTFT(ChatHandler.conversations[project]!!.model, duration, firstResponseTime)
            } catch (t: Throwable) {
                logger.error(t.message)
            }
            first = false
        }


    }

    override fun onComplete(text: String?, reasonText: String?) {
        // The clients also complete after a stop: an answer stopped (aborted) stays so.
        if (botMsg.status != Status.aborted) botMsg.status = Status.finished
        ChatHandler.updateMessage(conv, true, project, botMsg, true)
        updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
        ChatHandler.updateConvTitle(payloadTextInput,conv)

    }

    override fun onError(error: Throwable) {
        if (error is StreamResetException && (error.message?.contains("CANCEL") == true)) {
            // cancelled stream: no error tip
        } else {
            error.printStackTrace()
            val msg = MessageTip(level = "error", message = error.message.toString())
            val service = project.getService(CockpitChatPluginService::class.java)
            getCockpitChatWindow(project)?.let { service.sendToWebview(msg, it) }
        }
        
        // Invokes the stored canceller, if any, before the message is marked aborted and saved as
        // final.
        ChatHandler.requestCanceller?.invoke()
        botMsg.status = Status.aborted
        ChatHandler.updateMessage(conv, true, project, botMsg, true)
        updateCodeRiderStatus(CodeRiderStatus.LOGGED_IN)
        ChatHandler.updateConvTitle(payloadTextInput,conv)
    }

    /**
     * Replaces any streamed text with the localized sensitive-response notice. Unlike the other
     * endings, this neither resets the CodeRider status nor refreshes the title.
     */
    override fun onSensitive() {
        botMsg.text = getMessage("sensitive_response")
        botMsg.displayText = getMessage("sensitive_response")
        botMsg.status = Status.finished
        ChatHandler.updateMessage(conv, true, project, botMsg, true)
    }
}
