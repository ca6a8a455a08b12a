// Stand-in for the IntelliJ Platform's IElementType: the type of a syntax node, known by its debug name.
package com.intellij.psi.tree;

public class IElementType {
    private final String debugName;

    public IElementType(String debugName) {
        this.debugName = debugName;
    }

    @Override
    public String toString() {
        return debugName;
    }
}
