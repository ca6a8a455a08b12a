// Stand-in for the IntelliJ Platform's ProjectManager: the open projects (the start opens them).
package com.intellij.openapi.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    private static final ProjectManager instance = new ProjectManager();

    /** Stand-in hook: the start's projects add themselves when opened and remove themselves when disposed. */
    public final List<Project> open = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() {
        return instance;
    }

    public Project[] getOpenProjects() {
        return open.toArray(new Project[0]);
    }
}
