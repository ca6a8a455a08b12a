// Stand-in for the IntelliJ Platform's UIUtil: the font is used as it is.
package com.intellij.util.ui;

import java.awt.Font;

public class UIUtil {
    public static Font getFontWithFallbackIfNeeded(Font font, String text) {
        return font;
    }
}
