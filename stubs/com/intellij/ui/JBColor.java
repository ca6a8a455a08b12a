// Stand-in for the IntelliJ Platform's JBColor: a colour with a dark-theme variant (the light one is used).
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
    public static final JBColor GRAY = new JBColor(0x808080, 0x808080);

    public JBColor(int rgb, int darkRGB) {
        super(rgb);
    }
}
