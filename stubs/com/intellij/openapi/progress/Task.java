// Stand-in for the IntelliJ Platform's Task: a titled piece of work the ProgressManager runs.
package com.intellij.openapi.progress;

import com.intellij.openapi.project.Project;

public abstract class Task {
    protected final Project myProject;
    protected final String myTitle;

    protected Task(Project project, String title) {
        myProject = project;
        myTitle = title;
    }

    public String getTitle() {
        return myTitle;
    }

    public abstract void run(ProgressIndicator indicator);

    public abstract static class Backgroundable extends Task {
        protected Backgroundable(Project project, String title, boolean canBeCancelled) {
            super(project, title);
        }
    }
}
