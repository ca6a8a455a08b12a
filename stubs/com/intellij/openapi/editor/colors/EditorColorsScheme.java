// Stand-in for the IntelliJ Platform's EditorColorsScheme: the editor font and background (a plain light scheme).
package com.intellij.openapi.editor.colors;

import java.awt.Color;
import java.awt.Font;

public class EditorColorsScheme {
    private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 13);

    public Font getFont(EditorFontType type) {
        return font;
    }

    public int getEditorFontSize() {
        return font.getSize();
    }

    public Color getDefaultBackground() {
        return Color.WHITE;
    }
}
