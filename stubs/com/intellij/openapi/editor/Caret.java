// Stand-in for the IntelliJ Platform's Caret: an offset with a selection around it; both follow edits of the document.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.util.TextRange;

public class Caret {
    private final Editor editor;
    private volatile int offset;
    private volatile int selectionStart;
    private volatile int selectionEnd;

    public Caret(Editor editor) {
        this.editor = editor;
        editor.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                offset = shift(offset, e);
                selectionStart = shift(selectionStart, e);
                selectionEnd = shift(selectionEnd, e);
            }
        });
    }

    /** Where an offset goes when the document changes: after the change it moves with the text, inside it to its start. */
    static int shift(int p, DocumentEvent e) {
        if (p <= e.getOffset()) return p;
        return p >= e.getOffset() + e.getOldLength() ? p + e.getNewLength() - e.getOldLength() : e.getOffset();
    }

    public int getOffset() {
        return offset;
    }

    public void moveToOffset(int offset) {
        boolean selected = hasSelection();
        this.offset = Math.max(0, Math.min(offset, editor.getDocument().getTextLength()));
        if (!selected) selectionStart = selectionEnd = this.offset;
        CaretEvent event = new CaretEvent(editor, this);
        // Listeners are told even when the offset did not change; the platform fires
        // caretPositionChanged only when the position moves.
        for (CaretListener l : EditorFactory.getInstance().getEventMulticaster().caretListeners) l.caretPositionChanged(event);
    }

    public LogicalPosition getLogicalPosition() {
        return editor.offsetToLogicalPosition(offset);
    }

    /**
     * Copies the logical line and column, so folding and soft wraps, which shift visual positions
     * on the platform, are not modeled.
     */
    public VisualPosition getVisualPosition() {
        LogicalPosition p = getLogicalPosition();
        return new VisualPosition(p.line, p.column);
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    public boolean hasSelection() {
        return selectionStart != selectionEnd;
    }

    public String getSelectedText() {
        return hasSelection() ? editor.getDocument().getText(new TextRange(selectionStart, selectionEnd)) : null;
    }

    public void setSelection(int startOffset, int endOffset) {
        selectionStart = startOffset;
        selectionEnd = endOffset;
        SelectionEvent event = new SelectionEvent(editor, new TextRange(startOffset, endOffset));
        for (SelectionListener l : EditorFactory.getInstance().getEventMulticaster().selectionListeners) l.selectionChanged(event);
    }

    public void removeSelection() {
        setSelection(offset, offset);
    }
}
