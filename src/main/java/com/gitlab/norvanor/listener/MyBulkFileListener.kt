/*
 * Forwards every file-system event in a batch to the cached retriever after the batch has been
 * applied. Setting the retriever to null turns forwarding off.
 */
package com.gitlab.norvanor.listener

import com.gitlab.norvanor.services.context.CachedRetriever
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent

class MyBulkFileListener(cachedRetriever: CachedRetriever) : BulkFileListener {
    var cachedRetriever: CachedRetriever? = cachedRetriever

    override fun after(events: List<VFileEvent>) {
        events.forEach {
            cachedRetriever?.onDidChangeTextDocument(it)
        }
    }
}
