/*
 * Walks the virtual file tree under a project's base directory depth-first through children. It
 * can flatten the tree into a list of every non-directory file, or render it as indented lines
 * with a trailing slash on directories.
 */
package com.gitlab.norvanor.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

fun getResourceDirectoryFiles(project: Project): List<VirtualFile> {
    val projectBaseDir = project.baseDir
    val files = mutableListOf<VirtualFile>()

    // A null base directory, or null children, yields an empty list instead of an error.
    projectBaseDir?.children?.forEach { file ->
        if (file.isDirectory) {
            files.addAll(getFilesFromDirectory(file))
        } else {
            files.add(file)
        }
    }

    return files
}

fun getFilesFromDirectory(directory: VirtualFile): List<VirtualFile> {
    val files = mutableListOf<VirtualFile>()

    directory.children.forEach { file ->
        if (file.isDirectory) {
            files.addAll(getFilesFromDirectory(file))
        } else {
            files.add(file)
        }
    }

    return files
}

fun getDirectoryStructure(directory: VirtualFile, indent: String = ""): List<String> {
    val result = mutableListOf<String>()
    // Example: src holding a.kt and directory b with c.kt yields "src/", "  a.kt", "  b/", "
    // c.kt", in children order.
    result.add("$indent${directory.name}/")
    directory.children.forEach { file ->
        if (file.isDirectory) {
            result.addAll(getDirectoryStructure(file, "$indent  "))
        } else {
            result.add("$indent  ${file.name}")
        }
    }
    return result
}

fun getProjectStructure(project: Project): List<String> {
    val projectBaseDir = project.baseDir
    return if (projectBaseDir != null) {
        getDirectoryStructure(projectBaseDir)
    } else {
        emptyList()
    }
}
