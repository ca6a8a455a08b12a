package com.gitlab.norvanor.services.context

import com.intellij.openapi.editor.Document

/**
 * Manages the most recently used documents.
 * We keep only the [window] most recently used files.
 *
 */
class DocumentHistory {

    var window: Int = 50

    private val historySet: LinkedHashSet<Document> = LinkedHashSet()
    private val fileLanguageMap: MutableMap<String, String> = mutableMapOf()
    private val lock = Object() // For thread safety

    /**
     * Takes from the end of insertion order, so the most recently used documents are returned,
     * oldest of them first.
     */
    fun lastN(n: Int = window): List<Document> {
        synchronized(lock) {
            return historySet.toList().takeLast(n)
        }
    }

    fun lastN(n: Int, languageId: String): List<Document> {
        synchronized(lock) {
            // The language is worked out from the file path on each call, not read from the
            // recorded map.
            return historySet.filter { getLanguageFromDocument(it) == languageId }.takeLast(n)
        }
    }

    fun addFiles(files: List<Document>){
        files.forEach(::addItem)
    }

    fun dispose(){
        synchronized(lock) {
            historySet.clear()
            fileLanguageMap.clear()
        }
    }

    /**
     * Adds a new document to the history.
     * If the document already exists, it is moved to the end (most recent).
     * When the history exceeds [window], the oldest document is dropped.
     */
    fun addItem(newItem: Document) {
        synchronized(lock) {
            val virtualFile = getVirtualFile(newItem)
            val uri = virtualFile?.url
            if (uri != null) {
                // Remove existing item with same URI
                val existingItem = historySet.find { getVirtualFile(it)?.url == uri }
                if (existingItem != null) {
                    historySet.remove(existingItem)
                }
            }
            historySet.add(newItem)
            val languageId = getLanguageFromDocument(newItem)
            if (virtualFile != null && languageId != null) {
                fileLanguageMap[virtualFile.path] = languageId
            }
            // Drops only the first, oldest entry per call, so lowering window later trims one
            // entry per add.
            if (historySet.size > window) {
                val iterator = historySet.iterator()
                iterator.next()
                iterator.remove()
            }
        }
    }
    fun getFileListPayload(): FileListPayload {
        synchronized(lock) {
            return FileListPayload(historySet.mapNotNull { document ->
                val virtualFile = getVirtualFile(document)
                if (virtualFile == null) {
                    return@mapNotNull null
                }
                val language = fileLanguageMap[virtualFile.path]
                // Skips documents of 1,048,576 characters or more; the count is in characters, not
                // bytes.
                if (language == null || document.text.length >= 1_048_576) {
                    return@mapNotNull null
                }
                FileListContent(
                    path = virtualFile.path,
                    contents = document.text,
                    language = language
                )
            })
        }
    }
}
