// Stand-in for the IntelliJ Platform's DocumentContentBase: a diff side holding a document.
package com.intellij.diff.contents;

import com.intellij.openapi.editor.Document;

public class DocumentContentBase implements DiffContent {
    private final Document document;

    public DocumentContentBase(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
