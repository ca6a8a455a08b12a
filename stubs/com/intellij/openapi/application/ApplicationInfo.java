// Stand-in for the IntelliJ Platform's ApplicationInfo: the host's name and version.
package com.intellij.openapi.application;

public class ApplicationInfo {
    private static final ApplicationInfo instance = new ApplicationInfo();

    public static ApplicationInfo getInstance() {
        return instance;
    }

    public String getFullApplicationName() {
        return "Plugin Host " + getFullVersion();
    }

    public String getFullVersion() {
        return "1.0";
    }
}
