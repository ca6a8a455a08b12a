package com.gitlab.norvanor.listener

import com.gitlab.norvanor.edit.InlineButtonService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.util.concurrency.AppExecutorUtil

@Service(Service.Level.PROJECT)
class MyEditorListener(val project: Project) : FileEditorManagerListener {


    override fun selectionChanged(event: FileEditorManagerEvent) {
        val selectedFile = event.newFile
        if (selectedFile != null) {
            val currentDocument = event.manager.project.let {
                FileEditorManager.getInstance(it).selectedTextEditor
            }?.document
            // Only the document of a selected text editor goes into history; other editor kinds
            // add nothing.
            currentDocument?.let { history.addItem(it) }
        }
        // This runs even when no new file is selected.
        setCurrentSelectedFile(event.manager.project)
    }

    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        setCurrentSelectedFile(source.project)
        val project = source.project
        val editors = source.getEditors(file).filterIsInstance<TextEditor>().firstOrNull()

        editors?.editor?.let { editor ->
            //add all line and method marker inline button
            ReadAction.nonBlocking<Unit> {
                val lastPsiFile = VirtualFileUtil.findPsiFile(file, project)
                if (lastPsiFile == null) {
                    return@nonBlocking
                }
                // Registering listeners and creating buttons touch the editor, so both are posted
                // back to the UI thread.
                ApplicationManager.getApplication().invokeLater {
                    val inlineButtonService = project.service<InlineButtonService>()
                    inlineButtonService.registerListeners(editor)
                    // Posted again so the buttons are generated after the outer task, including
                    // listener registration, has finished.
                    invokeLater {
                        inlineButtonService.generateAllCodeBlockCallButton(lastPsiFile, editor)
                    }
                }
            }
                .inSmartMode(project)
                .submit(AppExecutorUtil.getAppExecutorService())
        }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        // Listeners are removed only when the editor still shows this file and a PSI file is found
        // for it.
        source.getEditors(file).filterIsInstance<TextEditor>().firstOrNull()?.editor?.let { editor ->
            if (editor.virtualFile == file) {
                editor.project?.let { project ->
                    VirtualFileUtil.findPsiFile(file, project)?.let {
                        val inlineButtonService = project.service<InlineButtonService>()
                        inlineButtonService.unregisterListeners(editor)
                    }
                }
            }
        }
    }
}
