// Stand-in for the IntelliJ Platform's EditorImpl: the one Editor; its content component is a plain panel that has the focus while the editor is the selected one.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.VisualPosition;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.EditorFontType;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorImpl implements Editor {
    private final Document document;
    private final Project project;
    private final VirtualFile file;
    private final CaretModel caretModel;
    private final SelectionModel selectionModel;
    private final InlayModel inlayModel;
    private final ScrollingModel scrollingModel = new ScrollingModel();
    public final List<EditorMouseListener> mouseListeners = new CopyOnWriteArrayList<>();
    public final List<EditorMouseMotionListener> mouseMotionListeners = new CopyOnWriteArrayList<>();
    private final JComponent contentComponent = new JPanel() {
        @Override
        public boolean hasFocus() {
            return isShowing();
        }

        @Override
        public boolean isShowing() {
            return project != null && FileEditorManager.getInstance(project).getSelectedTextEditor() == EditorImpl.this;
        }
    };

    public EditorImpl(Document document, Project project, VirtualFile file) {
        this.document = document;
        this.project = project;
        this.file = file;
        caretModel = new CaretModel(this);
        selectionModel = new SelectionModel(caretModel.getPrimaryCaret());
        inlayModel = new InlayModel(this);
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public CaretModel getCaretModel() {
        return caretModel;
    }

    @Override
    public SelectionModel getSelectionModel() {
        return selectionModel;
    }

    @Override
    public InlayModel getInlayModel() {
        return inlayModel;
    }

    @Override
    public ScrollingModel getScrollingModel() {
        return scrollingModel;
    }

    @Override
    public JComponent getContentComponent() {
        return contentComponent;
    }

    @Override
    public EditorColorsScheme getColorsScheme() {
        return EditorColorsManager.getInstance().getGlobalScheme();
    }

    public FontMetrics getFontMetrics(int fontType) {
        return contentComponent.getFontMetrics(getColorsScheme().getFont(EditorFontType.PLAIN).deriveFont(fontType));
    }

    /**
     * Uses the font height alone, while the platform's editor also applies the scheme's line
     * spacing.
     */
    @Override
    public int getLineHeight() {
        return getFontMetrics(Font.PLAIN).getHeight();
    }

    @Override
    public int getAscent() {
        return getFontMetrics(Font.PLAIN).getAscent();
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public VirtualFile getVirtualFile() {
        return file;
    }

    /**
     * The column is the raw character count from the line start, so a tab counts as one column;
     * the platform's logical column expands a tab to the tab size.
     */
    @Override
    public LogicalPosition offsetToLogicalPosition(int offset) {
        int line = document.getLineNumber(offset);
        return new LogicalPosition(line, offset - document.getLineStartOffset(line));
    }

    /**
     * Treats every character as a space's width and every line as one line height, so inlays, tabs
     * and soft wraps shift nothing, unlike in the platform's editor.
     */
    @Override
    public Point visualPositionToXY(VisualPosition position) {
        return new Point(position.column * getFontMetrics(Font.PLAIN).charWidth(' '), position.line * getLineHeight());
    }

    @Override
    public void addEditorMouseListener(EditorMouseListener listener) {
        mouseListeners.add(listener);
    }

    @Override
    public void removeEditorMouseListener(EditorMouseListener listener) {
        mouseListeners.remove(listener);
    }

    @Override
    public void addEditorMouseMotionListener(EditorMouseMotionListener listener) {
        mouseMotionListeners.add(listener);
    }

    @Override
    public void removeEditorMouseMotionListener(EditorMouseMotionListener listener) {
        mouseMotionListeners.remove(listener);
    }
}
