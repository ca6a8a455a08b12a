// Stand-in for the IntelliJ Platform's JBTextArea: a text area with a text shown while it is empty.
package com.intellij.ui.components;

import com.intellij.util.ui.StatusText;

import javax.swing.JTextArea;

public class JBTextArea extends JTextArea {
    private final StatusText emptyText = new StatusText();

    public StatusText getEmptyText() {
        return emptyText;
    }
}
