// Stand-in for the IntelliJ Platform's VisualPosition: a line and column on screen (no folding here, so as the logical one).
package com.intellij.openapi.editor;

public class VisualPosition {
    public final int line;
    public final int column;

    public VisualPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
