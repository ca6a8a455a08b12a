// Stand-in for the IntelliJ Platform's FileDocumentContentImpl: a diff side holding a file's document.
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

public class FileDocumentContentImpl extends DocumentContentBase {
    private final VirtualFile file;

    public FileDocumentContentImpl(Document document, VirtualFile file) {
        super(document);
        this.file = file;
    }

    public VirtualFile getFile() {
        return file;
    }
}
