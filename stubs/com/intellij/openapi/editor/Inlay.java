// Stand-in for the IntelliJ Platform's Inlay: a custom element shown in an editor at an offset, drawn by its renderer.
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public class Inlay<T extends EditorCustomElementRenderer> implements Disposable {
    private final Editor editor;
    private final List<Inlay<?>> owner;
    private final T renderer;
    volatile int offset;

    Inlay(Editor editor, List<Inlay<?>> owner, int offset, T renderer) {
        this.editor = editor;
        this.owner = owner;
        this.offset = offset;
        this.renderer = renderer;
    }

    public Editor getEditor() {
        return editor;
    }

    public T getRenderer() {
        return renderer;
    }

    public int getOffset() {
        return offset;
    }

    public Rectangle getBounds() {
        LogicalPosition position = editor.offsetToLogicalPosition(offset);
        Point xy = editor.visualPositionToXY(new VisualPosition(position.line, position.column));
        return new Rectangle(xy.x, xy.y, renderer.calcWidthInPixels(this), renderer.calcHeightInPixels(this));
    }

    /**
     * Does nothing here, while the platform's repaint redraws the inlay.
     */
    public void repaint() {
    }

    @Override
    public void dispose() {
        // No removal event is fired, unlike the platform.
        owner.remove(this);
    }
}
