// Stand-in for the IntelliJ Platform's PsiFile: the syntax tree of a file, with its text, language and document.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiElement {
    VirtualFile getVirtualFile();

    String getName();

    Language getLanguage();

    Document getFileDocument();

    PsiElement findElementAt(int offset);
}
