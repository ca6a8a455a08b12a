// Stand-in for the IntelliJ Platform's EditorFontType: which of the scheme's fonts.
package com.intellij.openapi.editor.colors;

public enum EditorFontType {
    PLAIN
}
