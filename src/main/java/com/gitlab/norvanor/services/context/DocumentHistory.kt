/*
 * Keeps a bounded, lock-guarded history of recently used editor documents and turns it into a
 * payload of paths, texts and language ids. addItem drops any older entry with the same file URL,
 * records the file's language by path and evicts the oldest entry past window. lastN reads the
 * newest end of the history, and getFileListPayload pairs each document with its recorded
 * language. Every read and write of the set and the map goes through one lock.
 */
package com.gitlab.norvanor.services.context

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * Manages the most recently used documents.
 * We keep only the [window] most recently used files.
 *
 */
class DocumentHistory {

    /**
     * Can change at runtime; addItem trims only one entry per call, so a lowered window shrinks
     * the history by one per later add.
     */
    var window: Int = 50

    /**
     * Insertion order is recency order: the oldest document is at the front and the newest at the
     * end.
     */
    private val historySet: LinkedHashSet<Document> = LinkedHashSet()
    /**
     * Keyed by file path and filled at add time; entries stay after their document is evicted,
     * until dispose clears them.
     */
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
            // Recomputes the language from the path rather than reading fileLanguageMap; an empty
            // languageId matches files with unknown endings.
            return historySet.filter { getLanguageFromDocument(it) == languageId }.takeLast(n)
        }
    }

    fun addFiles(files: List<Document>){
        // Each file takes the lock separately, so the batch is not atomic, and the last file in
        // the list ends up most recent.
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
            // Documents without a file skip this duplicate check, so several distinct ones can sit
            // in the history at once.
            if (uri != null) {
                // Remove existing item with same URI
                val existingItem = historySet.find { getVirtualFile(it)?.url == uri }
                if (existingItem != null) {
                    historySet.remove(existingItem)
                }
            }
            // A Document still in the set, such as one with no URL, keeps its old position,
            // because add does nothing for an existing element.
            historySet.add(newItem)
            val languageId = getLanguageFromDocument(newItem)
            // Unknown endings give an empty string, not null, so such files are still mapped and
            // later appear in the payload.
            if (virtualFile != null && languageId != null) {
                fileLanguageMap[virtualFile.path] = languageId
            }
            // Removing the first element through the iterator drops the oldest entry; with window
            // 50, a 51st add removes the front entry and leaves 50.
            if (historySet.size > window) {
                val iterator = historySet.iterator()
                iterator.next()
                iterator.remove()
            }
        }
    }
    fun getFileListPayload(): FileListPayload {
        synchronized(lock) {
            // Entries follow history order, oldest first, and documents without a file are
            // skipped.
            return FileListPayload(historySet.mapNotNull { document ->
                val virtualFile = getVirtualFile(document)
                if (virtualFile == null) {
                    return@mapNotNull null
                }
                val language = fileLanguageMap[virtualFile.path]
                // Skips files with no recorded language and texts of 1,048,576 characters or more,
                // so a text of exactly that length is left out.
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

/**
 * Returns the language id of the document's file, or null if the document has no file.
 */
fun getLanguageFromDocument(document: Document): String? {
    val virtualFile = getVirtualFile(document)
    return virtualFile?.let { getLanguageFromPath(it.path) }
}

/**
 * Maps a file path to a language id by its ending; unknown endings give an empty string.
 */

fun getLanguageFromPath(path: String): String {
    // Branches are tried top to bottom and the first match wins; matching ignores case, so a path
    // ending in Main.KT gives kotlin.
    return when{
        path.endsWith(".kt", true) -> "kotlin"
        path.endsWith(".kts", true) -> "kotlin"
        path.endsWith(".java", true) -> "java"
        path.endsWith(".py", true) -> "python"
        path.endsWith(".js", true) -> "javascript"
        path.endsWith(".mjs", true) -> "javascript"
        path.endsWith(".cjs", true) -> "javascript"
        path.endsWith(".ts", true) -> "typescript"
        path.endsWith(".tsx", true) -> "typescriptreact"
        path.endsWith(".jsx", true) -> "javascriptreact"
        path.endsWith(".html", true) -> "html"
        path.endsWith(".htm", true) -> "html"
        path.endsWith(".css", true) -> "css"
        path.endsWith(".scss", true) -> "scss"
        path.endsWith(".sass", true) -> "sass"
        path.endsWith(".less", true) -> "less"
        path.endsWith(".json", true) -> "json"
        path.endsWith(".yaml", true) || path.endsWith(".yml", true) -> "yaml"
        path.endsWith(".xml", true) -> "xml"
        path.endsWith(".c", true) -> "c"
        path.endsWith(".cpp", true) || path.endsWith(".cxx", true) || path.endsWith(".cc", true) -> "cpp"
        path.endsWith(".h", true) -> "c"
        path.endsWith(".hpp", true) -> "cpp"
        path.endsWith(".go", true) -> "go"
        path.endsWith(".rs", true) -> "rust"
        path.endsWith(".swift", true) -> "swift"
        path.endsWith(".sh", true) -> "shell"
        path.endsWith(".bash", true) -> "shell"
        path.endsWith(".zsh", true) -> "shell"
        path.endsWith(".bat", true) -> "batch"
        path.endsWith(".ps1", true) -> "powershell"
        path.endsWith(".php", true) -> "php"
        path.endsWith(".rb", true) -> "ruby"
        path.endsWith(".pl", true) -> "perl"
        path.endsWith(".lua", true) -> "lua"
        path.endsWith(".r", true) -> "r"
        path.endsWith(".sql", true) -> "sql"
        path.endsWith(".md", true) -> "markdown"
        path.endsWith(".ini", true) -> "ini"
        path.endsWith(".toml", true) -> "toml"
        path.endsWith(".gradle", true) || path.endsWith(".gradle.kts", true) -> "gradle"
        // Makefile and Dockerfile are matched as bare name endings with no dot, so a path ending
        // in MyMakefile also gives makefile.
        path.endsWith(".make", true) || path.endsWith("Makefile", true) -> "makefile"
        path.endsWith(".dockerfile", true) || path.endsWith("Dockerfile", true) -> "dockerfile"
        path.endsWith(".env", true) -> "dotenv"
        path.endsWith(".vue", true) -> "vue"
        path.endsWith(".svelte", true) -> "svelte"
        else -> "" // Default or unknown
    }
}

fun getVirtualFile(document: Document): VirtualFile? {
    // Gives null when the document is not backed by a file, and the callers then treat it as
    // having no URL, path or language.
    return FileDocumentManager.getInstance().getFile(document)
}
