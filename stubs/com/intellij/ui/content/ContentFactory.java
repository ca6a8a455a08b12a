// Stand-in for the IntelliJ Platform's ContentFactory: makes tool window contents.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class ContentFactory {
    private static final ContentFactory instance = new ContentFactory();

    public static ContentFactory getInstance() {
        return instance;
    }

    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new Content(component);
    }
}
