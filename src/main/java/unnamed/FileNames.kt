package unnamed

import com.gitlab.norvanor.services.context.getVirtualFile
import com.intellij.openapi.editor.Document

/**
 * The path of the document's file, as the context snippets name their files; null without a file.
 */
fun getFileNameFromDocument(document: Document): String? = getVirtualFile(document)?.path
