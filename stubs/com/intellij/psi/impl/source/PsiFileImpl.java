// Stand-in for the IntelliJ Platform's PsiFileImpl: a file's text and language; no syntax tree is parsed, so it has no children.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class PsiFileImpl implements PsiFile {
    private final VirtualFile file;

    public PsiFileImpl(VirtualFile file) {
        this.file = file;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public Language getLanguage() {
        return (file.getFileType() instanceof LanguageFileType type ? type : PlainTextFileType.INSTANCE).getLanguage();
    }

    @Override
    public Document getFileDocument() {
        return FileDocumentManager.getInstance().getDocument(file);
    }

    @Override
    public String getText() {
        Document document = getFileDocument();
        return document == null ? "" : document.getText();
    }

    @Override
    public TextRange getTextRange() {
        return new TextRange(0, getText().length());
    }

    @Override
    public PsiFile getContainingFile() {
        return this;
    }

    @Override
    public PsiElement findElementAt(int offset) {
        return null;
    }
}
