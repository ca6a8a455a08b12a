// Stand-in for the IntelliJ Platform's DiffContentFactory: wraps a document (file-backed when it has a file) or a text as diff content.
package com.intellij.diff;

import com.intellij.diff.contents.DocumentContentBase;
import com.intellij.diff.contents.FileDocumentContentImpl;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class DiffContentFactory {
    private static final DiffContentFactory instance = new DiffContentFactory();

    public static DiffContentFactory getInstance() {
        return instance;
    }

    public DocumentContentBase create(Project project, Document document) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        return file == null ? new DocumentContentBase(document) : new FileDocumentContentImpl(document, file);
    }

    /**
     * This stub ignores the file type, unlike the platform's factory, whose content carries the
     * given type.
     */
    public DocumentContentBase create(Project project, String text, FileType type) {
        return new DocumentContentBase(new DocumentImpl(text));
    }
}
