package com.gitlab.norvanor.editor

import com.gitlab.norvanor.common.GetDiscussionsOptions
import com.gitlab.norvanor.common.IssuableFetch
import com.gitlab.norvanor.services.GitlabService
import com.gitlab.norvanor.utils.sendToWebview
import com.google.gson.JsonObject
import com.intellij.ui.jcef.JBCefBrowser

/**
 * msg carries "notes": [{"path", "note"}, ...], the AI reviews of several files; each becomes a note.
 */
fun handleSendNotesForMultipleFileCodeReviews(msg: JsonObject, browser: JBCefBrowser, issuable: JsonObject) =
    sendReviewNotes(msg.getAsJsonArray("notes").map { it.asJsonObject }, browser, issuable)

/**
 * msg carries "path" and "note", the AI review of one file.
 */
fun handleSendNotesForSingleFileCodeReview(msg: JsonObject, browser: JBCefBrowser, issuable: JsonObject) =
    sendReviewNotes(listOf(msg), browser, issuable)

/**
 * Posts each review as a note headed by its file path, then sends the page the refreshed discussions
 * and, as saveNote does, noteSaved with whether it worked.
 */
private fun sendReviewNotes(reviews: List<JsonObject>, browser: JBCefBrowser, issuable: JsonObject) {
    val status = try {
        reviews.forEach {
            GitlabService.createNote(issuable, "`${it.get("path").asString}`\n\n${it.get("note").asString}", null)
        }
        val discussions = GitlabService.getDiscussions(GetDiscussionsOptions(issuable), issuable.isMr())
        sendToWebview(IssuableFetch(issuable = issuable, discussions = discussions), browser)
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
    sendToWebview(mapOf("type" to "noteSaved", "status" to status), browser)
}
