package com.gitlab.norvanor.services

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.editor.AiActionsCallbacks
import com.gitlab.norvanor.utils.ChatParameters
import com.intellij.ui.jcef.JBCefBrowser

/**
 * Runs the page's AI reviews of merge request files one at a time, in queue order, and streams each
 * to the page as aiCodeReviewForSingleFileResponse with its path.
 */
class AiCodeReviewForSingleFileHandler(private val browser: JBCefBrowser) {
    private val queue = ArrayDeque<Pair<ChatParameters, String>>()
    private var running: GenerationCallbacks? = null

    @Synchronized
    fun addTask(params: ChatParameters, path: String) {
        queue.addLast(params to path)
        next()
    }

    /**
     * Moves the waiting review of path to the head of the queue.
     */
    @Synchronized
    fun setHeader(path: String) {
        val index = queue.indexOfFirst { it.second == path }
        if (index > 0) queue.addFirst(queue.removeAt(index))
    }

    @Synchronized
    private fun next() {
        if (running != null) return
        val (params, path) = queue.removeFirstOrNull() ?: return
        val response = mutableMapOf<String, Any?>(
            "type" to "aiCodeReviewForSingleFileResponse", "path" to path, "aiResultText" to null, "status" to "streaming"
        )
        val callbacks = object : AiActionsCallbacks(response, browser) {
            override fun onComplete(text: String?, reasonText: String?) {
                super.onComplete(text, reasonText)
                done(this)
            }

            override fun onError(error: Throwable) {
                super.onError(error)
                done(this)
            }
        }
        running = callbacks
        ChatHandler.getDefaultClient().chat(params, callbacks)
    }

    /**
     * Starts the next review once; a client may report the end of one reply more than once.
     */
    @Synchronized
    private fun done(callbacks: GenerationCallbacks) {
        if (running !== callbacks) return
        running = null
        next()
    }
}
