// Stand-in for the IntelliJ Platform's AnActionEvent: the data context and presentation an action is updated or performed with.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final DataContext dataContext;
    private final Presentation presentation;

    private AnActionEvent(DataContext dataContext, Presentation presentation) {
        this.dataContext = dataContext;
        this.presentation = presentation;
    }

    /**
     * The place argument is dropped here, unlike the platform, which keeps it for getPlace.
     */
    public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
        return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation);
    }

    public Project getProject() {
        return getData(CommonDataKeys.PROJECT);
    }

    public <T> T getData(DataKey<T> key) {
        return dataContext.getData(key);
    }

    public DataContext getDataContext() {
        return dataContext;
    }

    public Presentation getPresentation() {
        return presentation;
    }
}
