// Stand-in for the IntelliJ Platform's JBUI: insets and empty borders (no scaling).
package com.intellij.util.ui;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import java.awt.Insets;

/**
 * Values are used unscaled, where the platform scales insets and borders for the screen's DPI.
 */
public class JBUI {
    public static Insets insets(int topBottom, int leftRight) {
        return new Insets(topBottom, leftRight, topBottom, leftRight);
    }

    public static class Borders {
        public static Border empty(int offsets) {
            return new EmptyBorder(offsets, offsets, offsets, offsets);
        }

        public static Border empty(int top, int left, int bottom, int right) {
            return new EmptyBorder(top, left, bottom, right);
        }

        public static Border empty(Insets insets) {
            return new EmptyBorder(insets);
        }
    }
}
