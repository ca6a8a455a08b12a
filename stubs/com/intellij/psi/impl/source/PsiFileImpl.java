// Stand-in for the IntelliJ Platform's PsiFileImpl: a file's text and language; a Java or Kotlin file's children are what PsiScan finds.
package com.intellij.psi.impl.source;

import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class PsiFileImpl implements PsiFile {
    private final Project project;
    private final VirtualFile file;
    private String scanned;
    private PsiElement[] children;

    public PsiFileImpl(Project project, VirtualFile file) {
        this.project = project;
        this.file = file;
    }

    public Project getProject() {
        return project;
    }

    /** The classes, functions, calls and type references of a Java or Kotlin file, scanned again when its text changed. */
    @Override
    public synchronized PsiElement[] getChildren() {
        String text = getText();
        if (!text.equals(scanned)) {
            String name = file.getName();
            boolean kotlin = name.endsWith(".kt") || name.endsWith(".kts");
            children = kotlin || name.endsWith(".java") ? PsiScan.scan(this, text, kotlin).toArray(new PsiElement[0]) : new PsiElement[0];
            scanned = text;
        }
        return children;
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

    /**
     * Reads the document's current text, or an empty string when there is none, so edits show at
     * once; the platform's PSI text can lag the document until it is committed.
     */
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

    /**
     * Always null here, whereas the platform returns the leaf element at that offset.
     */
    @Override
    public PsiElement findElementAt(int offset) {
        return null;
    }
}
