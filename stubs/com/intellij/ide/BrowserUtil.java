// Stand-in for the IntelliJ Platform's BrowserUtil: reports the URL it was asked to open in the system browser.
package com.intellij.ide;

public final class BrowserUtil {
    public static void open(String url) {
        start.Host.INSTANCE.report("browser: open " + url);
    }
}
