// Stand-in for the IntelliJ Platform's ColorPanel: a component holding a chosen colour.
package com.intellij.ui;

import javax.swing.JComponent;
import java.awt.Color;

public class ColorPanel extends JComponent {
    private Color selectedColor;

    public Color getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(Color color) {
        selectedColor = color;
    }
}
