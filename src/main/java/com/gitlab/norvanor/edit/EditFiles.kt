package com.gitlab.norvanor.edit

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.io.File

/**
 * A path relative to the project folder, or an absolute one, as a file.
 */
private fun projectFile(project: Project, path: String): File =
    File(path).let { if (it.isAbsolute) it else File(project.basePath, path) }

fun fileExists(path: String): Boolean = File(path).exists()

/**
 * Passes the absolute path of the test file for file (at path) to callback on the UI thread: under
 * src/test where the file is under src/main, else beside it, named as the language's tests are
 * (FooTest.kt, test_foo.py, foo_test.go, foo.test.js).
 */
fun createTestFileNameSafe(project: Project, file: VirtualFile, path: String, callback: (String) -> Unit) {
    val dir = projectFile(project, path).parentFile.path.replace("${File.separator}src${File.separator}main${File.separator}", "${File.separator}src${File.separator}test${File.separator}")
    val name = file.name.substringBeforeLast(".")
    val extension = file.name.substringAfterLast(".", "")
    val testName = when (extension) {
        "py" -> "test_${file.name}"
        "go" -> "${name}_test.go"
        "js", "jsx", "ts", "tsx" -> "$name.test.$extension"
        else -> "${name}Test.$extension"
    }
    ApplicationManager.getApplication().invokeLater { callback(File(dir, testName).path) }
}

/**
 * Creates the empty file at path (with its folders) and opens it.
 */
fun createNewFileEditor(project: Project, path: String): Editor? {
    val file = File(path).apply { parentFile.mkdirs(); createNewFile() }
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file) ?: return null
    return FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, virtualFile), true)
}

/**
 * Opens a new in-memory file named filePath, leaving the file on disk as it is.
 */
fun createTemporaryVirtualFileAndOpen(project: Project, filePath: String): Editor? {
    // 创建一个临时虚拟文件
    val virtualFile = LightVirtualFile(filePath)

    val descriptor = OpenFileDescriptor(project, virtualFile)
    // Opens the file and moves focus to its editor.
    return FileEditorManager.getInstance(project).openTextEditor(descriptor, true)
}

/**
 * Opens the file at path (absolute or relative to the project folder); null when there is none.
 */
fun openFileInEditor(project: Project, path: String): Editor? {
    val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(projectFile(project, path)) ?: return null
    return FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, virtualFile), true)
}
