// Stand-in for the IntelliJ Platform's ScrollType: how to scroll to the caret.
package com.intellij.openapi.editor;

public enum ScrollType {
    MAKE_VISIBLE
}
