/*
 * One entry of the file list: the file's path, its full text and its language id.
 */
package com.gitlab.norvanor.services.context

data class FileListContent(
    val path: String,
    val contents: String,
    val language: String
)
