// Stand-in for the IntelliJ Platform's ApplicationManager: gives the one Application.
package com.intellij.openapi.application;

public final class ApplicationManager {
    public static Application getApplication() {
        return start.HostApplication.INSTANCE;
    }
}
