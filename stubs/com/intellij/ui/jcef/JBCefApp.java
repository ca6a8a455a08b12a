// Stand-in for the IntelliJ Platform's JBCefApp: tells whether the embedded browser can be used (the stand-in browser always can).
package com.intellij.ui.jcef;

public class JBCefApp {
    public static boolean isSupported() {
        return true;
    }
}
