// Stand-in for the IntelliJ Platform's LogicalPosition: a line and column in a document (both 0-based).
package com.intellij.openapi.editor;

public class LogicalPosition {
    public final int line;
    public final int column;

    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
