// Stand-in for the IntelliJ Platform's PsiDocumentManager: the PsiFile of a document (through its file).
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiDocumentManager {
    private final Project project;

    private PsiDocumentManager(Project project) {
        this.project = project;
    }

    /**
     * Makes a new manager on each call, where the platform keeps one per project.
     */
    public static PsiDocumentManager getInstance(Project project) {
        return new PsiDocumentManager(project);
    }

    public PsiFile getPsiFile(Document document) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        return file == null ? null : PsiManager.getInstance(project).findFile(file);
    }
}
