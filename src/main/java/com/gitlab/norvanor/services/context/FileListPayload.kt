/*
 * Wraps the list of file entries that getFileListPayload builds from the document history.
 */
package com.gitlab.norvanor.services.context

data class FileListPayload(
    val filePathList: List<FileListContent>
)
