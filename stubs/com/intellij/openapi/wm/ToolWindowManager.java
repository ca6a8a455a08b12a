// Stand-in for the IntelliJ Platform's ToolWindowManager: a project's tool windows by id.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ToolWindowManager {
    private static final Map<Project, ToolWindowManager> managers = new ConcurrentHashMap<>();
    private final Project project;
    private final Map<String, ToolWindow> toolWindows = new ConcurrentHashMap<>();

    private ToolWindowManager(Project project) {
        this.project = project;
    }

    public static ToolWindowManager getInstance(Project project) {
        return managers.computeIfAbsent(project, ToolWindowManager::new);
    }

    public ToolWindow getToolWindow(String id) {
        return toolWindows.get(id);
    }

    /** Stand-in for plugin.xml's toolWindow: the start registers and opens the window, then the factory fills it. */
    public ToolWindow registerToolWindow(String id, ToolWindowFactory factory) {
        ToolWindow toolWindow = new ToolWindow(project, id);
        toolWindows.put(id, toolWindow);
        toolWindow.show();
        factory.createToolWindowContent(project, toolWindow);
        return toolWindow;
    }
}
