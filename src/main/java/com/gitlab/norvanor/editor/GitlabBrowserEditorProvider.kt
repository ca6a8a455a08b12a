package com.gitlab.norvanor.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Opens a GitLab issue or merge request (a MyVirtualFile) in its web page instead of a text editor.
 */
class GitlabBrowserEditorProvider : FileEditorProvider {
    override fun accept(project: Project, file: VirtualFile) = file is MyVirtualFile
    override fun createEditor(project: Project, file: VirtualFile): FileEditor = GitlabBrowserEditor(project, file)
    override fun getEditorTypeId() = "gitlab-browser-editor"
    override fun getPolicy() = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}
