// Stand-in for the IntelliJ Platform's JBCefBrowser: the non-rendering browser, made directly or through a builder.
package com.intellij.ui.jcef;

public class JBCefBrowser extends JBCefBrowserBase {
    public JBCefBrowser() {
    }

    public JBCefBrowser(String url) {
        loadURL(url);
    }

    public static JBCefBrowserBuilder createBuilder() {
        return new JBCefBrowserBuilder();
    }
}
