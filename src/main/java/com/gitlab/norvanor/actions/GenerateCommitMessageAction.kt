/*
 * Fills the VCS commit message field with text generated from the project's pending changes. On
 * invocation the commit message control and a project language are read on the calling thread.
 * Then, on a pooled thread, every change becomes a FileChange, CommitPrompter builds one user
 * prompt, and ChatHandler's default client sends it. The callbacks post each partial or final text
 * back to the EDT inside a write action, and each one replaces the whole field. An error or the
 * onSensitive signal empties the field.
 */
package com.gitlab.norvanor.actions

import com.gitlab.norvanor.chat.ChatHandler
import com.gitlab.norvanor.common.Message
import com.gitlab.norvanor.common.Role
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.prompt.CommitPrompter
import com.gitlab.norvanor.prompt.CommitPrompter.FileChange
import com.gitlab.norvanor.services.GenerationCallbacks
import com.gitlab.norvanor.utils.ChatParameters
import com.gitlab.norvanor.utils.getGitDiff
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.ui.CommitMessage
import com.intellij.psi.PsiManager

/**
 * Action to generate commit message.
 */
class GenerateCommitMessageAction : DumbAwareAction() {
    /**
     * The action is hidden outright, not just disabled, while a login is still needed.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.setEnabledAndVisible(!CockpitConfiguration.getInstance().needLogin())
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // A project whose root has no file with a PSI file sends an empty language string rather
        // than stopping.
        val language = getProjectLanguage(project) ?: ""
        val commitMessage = getCommitMessage(event) ?: return

        ApplicationManager.getApplication().executeOnPooledThread {
            // With no pending changes no request is sent, and the field keeps its current text.
            val fileChanges = fileChanges(project).takeIf { it.isNotEmpty() } ?: return@executeOnPooledThread

            val callbacks = createGenerationCallbacks(commitMessage)

            val generateClient = ChatHandler.getDefaultClient()
            val model = CockpitConfiguration.getInstance().defaultModel
            // The part after the first slash is sent as the model, so "a/b" gives "b", while a
            // name with no slash is sent whole; the full name goes in modelWithModelType.
            generateClient.chat(
                ChatParameters(
                    model = model.substringAfter("/"),
                    messages = mutableListOf(
                        Message(
                            Role.user, CommitPrompter.generateSummaryPrompt(fileChanges, language)
                        )
                    ),
                    modelWithModelType = model
                ), callbacks
            )
        }
    }

    /**
     * Changes from all change lists are included, not only those ticked in the commit dialog.
     */
    private fun fileChanges(project: Project): List<FileChange> =
        ChangeListManager.getInstance(project).allChanges.map { generateFileChange(project, it) }

    private fun generateFileChange(project: Project, change: Change): FileChange {
        // New files contribute their full new content and deleted files their full old content,
        // while modifications contribute a git diff; other types, such as moves, contribute no
        // lines, and missing content gives an empty list.
        val lines = if (change.type == Change.Type.NEW) {
            change.afterRevision?.content?.lines() ?: emptyList()
        } else if (change.type == Change.Type.DELETED) {
            change.beforeRevision?.content?.lines() ?: emptyList()
        } else if (change.type == Change.Type.MODIFICATION) {
            val beforePath = change.beforeRevision?.file?.path
            val afterPath = change.afterRevision?.file?.path

            getGitDiff(project, beforePath, afterPath).lines()
        } else {
            emptyList()
        }
        val virtualFile = change.virtualFile
        // The path prefers the current virtual file, falls back to the old revision's path (for
        // example for a deleted file) and ends as an empty string if neither exists.
        val path = virtualFile?.path ?: change.beforeRevision?.file?.path ?: ""
        return FileChange(path, change.type, lines)
    }

    private fun getCommitMessage(event: AnActionEvent): CommitMessage? {
        // Returns null when the event has no commit message control or the control is of another
        // type, and actionPerformed then stops.
        return event.getData(VcsDataKeys.COMMIT_MESSAGE_CONTROL) as? CommitMessage
    }

    private fun createGenerationCallbacks(commitMessage: CommitMessage): GenerationCallbacks {
        return object : GenerationCallbacks {
            /**
             * Each partial text overwrites the field instead of being appended to it.
             */
            override fun onChange(text: String, reasonText: String?) {
                updateCommitMessage(commitMessage, text)
            }

            override fun onComplete(text: String?, reasonText: String?) {
                updateCommitMessage(commitMessage, text ?: "")
            }

            /**
             * Failures clear the field instead of leaving half-generated text behind.
             */
            override fun onError(error: Throwable) {
                updateCommitMessage(commitMessage, "")
            }

            override fun onSensitive() {
                updateCommitMessage(commitMessage, "")
            }
        }
    }

    private fun updateCommitMessage(commitMessage: CommitMessage, message: String) {

        // The request runs on a pooled thread, so the update is posted to the EDT and wrapped in a
        // write action because setting the message edits a document.
        ApplicationManager.getApplication().invokeLater {
            ApplicationManager.getApplication().runWriteAction {
                // One leading "<" and one trailing ">" are stripped, so "<fix typo>" becomes "fix
                // typo", and the text is then selected.
                commitMessage.setCommitMessage(message.removePrefix("<").removeSuffix(">"))
                commitMessage.editorField.selectAll()
            }
        }
    }
}

/**
 * Scans only the direct children of the project base directory, in listing order, and returns the
 * language display name of the first child that has a PSI file. Directories have no PSI file, so a
 * root holding only folders returns null, as does a project with no base directory.
 */
fun getProjectLanguage(project: Project): String? {
    val psiManager = PsiManager.getInstance(project)
    val children = project.baseDir?.children ?: return null
    for (file in children) {
        val psiFile = psiManager.findFile(file)
        if (psiFile != null) {
            return psiFile.language.displayName
        }
    }
    return null
}
