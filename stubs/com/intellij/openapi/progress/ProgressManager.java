// Stand-in for the IntelliJ Platform's ProgressManager: runs a task on the background pool and reports its start and end.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;

public class ProgressManager {
    private static final ProgressManager instance = new ProgressManager();

    public static ProgressManager getInstance() {
        return instance;
    }

    public void run(Task task) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            ProgressIndicator indicator = new ProgressIndicator();
            start.Host.INSTANCE.report("progress: started " + task.getTitle());
            task.run(indicator);
            start.Host.INSTANCE.report("progress: ended " + task.getTitle() + (indicator.isCanceled() ? " (canceled)" : "") + ", last text: " + indicator.getText());
        });
    }
}
