// Stand-in for the IntelliJ Platform's Document: the text of a file, with lines, offsets and change listeners.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;

public interface Document {
    String getText();

    default String getText(TextRange range) {
        return getText().substring(range.getStartOffset(), range.getEndOffset());
    }

    default int getTextLength() {
        return getText().length();
    }

    int getLineCount();

    int getLineNumber(int offset);

    int getLineStartOffset(int line);

    int getLineEndOffset(int line);

    void insertString(int offset, CharSequence s);

    void replaceString(int startOffset, int endOffset, CharSequence s);

    void addDocumentListener(DocumentListener listener);

    void removeDocumentListener(DocumentListener listener);
}
