// Stand-in for the IntelliJ Platform's EditorColorsScheme: the editor font and background (a plain light scheme; the start can switch its background).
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

    private volatile Color background = Color.WHITE;

    public Color getDefaultBackground() {
        return background;
    }

    /** Stand-in: the start's `laf` command switches the background as a look-and-feel change would. */
    public void setDefaultBackground(Color background) {
        this.background = background;
    }
}
