// Stand-in for the IntelliJ Platform's Content: a tab of a tool window, holding a component.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class Content {
    private final JComponent component;

    public Content(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }
}
