@file:JvmName("GenerateCommitMessageActionKt")

package com.gitlab.norvanor.actions

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager

/**
 * Language display name of the first top-level project file that has a PsiFile; otherwise null.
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
