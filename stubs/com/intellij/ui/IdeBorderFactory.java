// Stand-in for the IntelliJ Platform's IdeBorderFactory: titled borders.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.TitledBorder;

public class IdeBorderFactory {
    public static TitledBorder createTitledBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }
}
