// Stand-in for the IntelliJ Platform's WindowManager: a status bar per project; headless, so no window has focus.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.awt.Window;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WindowManager {
    private static final WindowManager instance = new WindowManager();
    private final Map<Project, StatusBar> statusBars = new ConcurrentHashMap<>();

    public static WindowManager getInstance() {
        return instance;
    }

    public StatusBar getStatusBar(Project project) {
        return statusBars.computeIfAbsent(project, p -> new StatusBar());
    }

    public Window getMostRecentFocusedWindow() {
        return null;
    }
}
