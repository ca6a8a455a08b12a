// Stand-in for the IntelliJ Platform's PathManager: the config folder, from -Didea.config.path or under the user's home.
package com.intellij.openapi.application;

public final class PathManager {
    public static String getConfigPath() {
        return System.getProperty("idea.config.path", System.getProperty("user.home") + "/.plugin-host/config");
    }
}
