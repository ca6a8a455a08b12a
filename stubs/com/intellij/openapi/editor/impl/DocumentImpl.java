// Stand-in for the IntelliJ Platform's DocumentImpl: a text buffer that tells its listeners (and the editors' multicaster) of each change.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl implements Document {
    private volatile String text;
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();

    public DocumentImpl(CharSequence text) {
        this.text = text.toString();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public int getLineCount() {
        String t = text;
        return t.isEmpty() ? 0 : getLineNumber(t.length()) + 1;
    }

    @Override
    public int getLineNumber(int offset) {
        String t = text;
        int line = 0;
        for (int i = 0; i < offset && i < t.length(); i++) if (t.charAt(i) == '\n') line++;
        return line;
    }

    /**
     * A line number past the last line is not rejected here, while the platform's document throws
     * IndexOutOfBoundsException for it.
     */
    @Override
    public int getLineStartOffset(int line) {
        String t = text;
        int offset = 0;
        for (int l = 0; l < line; l++) offset = t.indexOf('\n', offset) + 1;
        return offset;
    }

    @Override
    public int getLineEndOffset(int line) {
        String t = text;
        int end = t.indexOf('\n', getLineStartOffset(line));
        return end < 0 ? t.length() : end;
    }

    @Override
    public void insertString(int offset, CharSequence s) {
        replaceString(offset, offset, s);
    }

    /**
     * No write action is required here, while the platform's document rejects a change made
     * outside one.
     */
    @Override
    public void replaceString(int startOffset, int endOffset, CharSequence s) {
        DocumentEvent event;
        synchronized (this) {
            event = new DocumentEvent(this, startOffset, text.substring(startOffset, endOffset), s.toString());
            for (DocumentListener l : all()) l.beforeDocumentChange(event);
            text = text.substring(0, startOffset) + s + text.substring(endOffset);
        }
        for (DocumentListener l : all()) l.documentChanged(event);
    }

    private List<DocumentListener> all() {
        List<DocumentListener> all = new java.util.ArrayList<>(listeners);
        all.addAll(EditorFactory.getInstance().getEventMulticaster().documentListeners);
        return all;
    }

    @Override
    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }
}
