// Stand-in for the IntelliJ Platform's RelativePoint: a point within a component, where a popup is placed (no placement here).
package com.intellij.ui.awt;

import java.awt.Component;
import java.awt.Point;

public class RelativePoint {
    public RelativePoint(Component component, Point point) {
    }
}
