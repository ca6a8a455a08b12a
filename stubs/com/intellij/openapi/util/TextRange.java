// Stand-in for the IntelliJ Platform's TextRange: a start and end offset in a text.
package com.intellij.openapi.util;

public class TextRange {
    private final int startOffset;
    private final int endOffset;

    public TextRange(int startOffset, int endOffset) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    @Override
    public String toString() {
        return "(" + startOffset + "," + endOffset + ")";
    }
}
