/*
 * Starts the plugin per project: it logs system info on a pooled thread and, when the
 * configuration says no login is needed, runs the post-login setup. That setup hooks an editor
 * listener into the project's message bus and records the documents of the files open at that
 * moment in the shared history. It then attaches inline code-block buttons and their listeners to
 * those files on the EDT and sets the chat service's workspace paths. afterLogout undoes the
 * button work, removing buttons and listeners from each open text editor.
 */
package com.gitlab.norvanor

import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.edit.InlineButtonService
import com.gitlab.norvanor.listener.MyEditorListener
import com.gitlab.norvanor.services.CockpitChatPluginService
import com.gitlab.norvanor.services.context.DocumentHistory
import com.gitlab.norvanor.utils.getSystemInfo
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Top-level history shared by every instance of this activity, so each project's startup adds its
 * open documents to the same object.
 */
val history = DocumentHistory()

val logger = Logger.getInstance("CodeRiderPluginStartupActivity")

class CodeRiderPluginStartupActivity : ProjectActivity, Disposable, DumbAware {
    // Supervisor scope on the default dispatcher, so a failure in one launched job does not cancel
    // the others.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun initializePlugin(project: Project) {
        logger.info("CodeRider [${getSystemInfo()}] is starting now.")

        // Setup runs here only when no login is required.
        if (!CockpitConfiguration.getInstance().needLogin()) {
            afterLoginSuccess(project)
        }
    }

    fun afterLoginSuccess(project: Project) {
        val cockpitChatPluginService = project.getService(CockpitChatPluginService::class.java)
        val myEditorListener = project.service<MyEditorListener>()
        project.messageBus.connect()
            .subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, myEditorListener)

        // Snapshot of the files open now; both the history seeding and the button pass below work
        // only from this array.
        val openFiles = FileEditorManager.getInstance(project).openFiles
        scope.launch {
            // Looking up documents needs read access; files with no document are dropped by
            // mapNotNull.
            ApplicationManager.getApplication().runReadAction {
                openFiles.mapNotNull {
                    FileDocumentManager.getInstance().getDocument(it)
                }.forEach {
                    history.addItem(it)
                }
            }
        }

        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            openFiles.forEach { file ->
                val psiFile = ReadAction.compute<PsiFile?, Throwable> {
                    file.findPsiFile(project)
                }
                withContext(Dispatchers.EDT) {
                    FileEditorManager.getInstance(project).getEditors(file)
                        .filterIsInstance<TextEditor>().forEach { textEditor ->
                            val inlineButtonService = project.service<InlineButtonService>()
                            // Button generation is queued as a later EDT event, so
                            // registerListeners below runs first; a file without PSI gets
                            // listeners but no buttons.
                            if (psiFile != null) invokeLater {
                                inlineButtonService.generateAllCodeBlockCallButton(
                                    psiFile,
                                    textEditor.editor
                                )
                            }
                            inlineButtonService.registerListeners(textEditor.editor)
                        }
                }
            }
            withContext(Dispatchers.EDT) {
                cockpitChatPluginService?.run {
                    // A project without a base path gets an empty array rather than null.
                    workspacePaths = if (project.basePath != null) arrayOf(project.basePath!!) else emptyArray()
                }
            }
        }
    }

    fun afterLogout(project: Project) {
        val openFiles = FileEditorManager.getInstance(project).openFiles
        // Editor changes run on the EDT, over the file list captured before queuing.
        invokeLater {
            openFiles.forEach { file ->
                FileEditorManager.getInstance(project).getEditors(file)
                    .filterIsInstance<TextEditor>().forEach { textEditor ->
                        val editor = textEditor.editor
                        val inlineButtonService = project.service<InlineButtonService>()
                        inlineButtonService.cleanAllCodeBlockCallButton(editor)
                        inlineButtonService.unregisterListeners(editor)
                    }
            }
        }
    }

    override suspend fun execute(project: Project) {
        // Setup is handed to a pooled thread and the call returns at once, so the suspend function
        // does not wait for plugin setup.
        ApplicationManager.getApplication()
            .executeOnPooledThread { initializePlugin(project) }
    }

    override fun dispose() {
    }


}
