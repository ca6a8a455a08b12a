// Stand-in for the IntelliJ Platform's JBCefBrowserBuilder: builds a JBCefBrowser (rendering options do not apply).
package com.intellij.ui.jcef;

public class JBCefBrowserBuilder {
    public JBCefBrowserBuilder setOffScreenRendering(boolean isOffScreenRendering) {
        return this;
    }

    public JBCefBrowser build() {
        return new JBCefBrowser();
    }

    public JBCefBrowser createBrowser() {
        return build();
    }
}
