// Stand-in for the IntelliJ Platform's VirtualFile PSI helper: a file's PsiFile, as an extension and as VirtualFileUtil.findPsiFile.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

fun VirtualFile.findPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)

object VirtualFileUtil {
    @JvmStatic
    fun findPsiFile(file: VirtualFile, project: Project): PsiFile? = PsiManager.getInstance(project).findFile(file)
}
