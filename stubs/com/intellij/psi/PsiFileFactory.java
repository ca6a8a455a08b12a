// Stand-in for the IntelliJ Platform's PsiFileFactory: a PsiFile made from text, in memory.
package com.intellij.psi;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.testFramework.LightVirtualFile;

public class PsiFileFactory {
    private static final PsiFileFactory INSTANCE = new PsiFileFactory();

    public static PsiFileFactory getInstance(Project project) {
        return INSTANCE;
    }

    public PsiFile createFileFromText(String name, FileType fileType, CharSequence text) {
        return new PsiFileImpl(null, new LightVirtualFile(name, text));
    }
}
