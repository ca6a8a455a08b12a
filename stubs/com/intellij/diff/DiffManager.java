// Stand-in for the IntelliJ Platform's DiffManager: showing a diff reports its title and its sides' titles.
package com.intellij.diff;

import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.project.Project;
import start.Host;

public class DiffManager {
    private static final DiffManager instance = new DiffManager();

    public static DiffManager getInstance() {
        return instance;
    }

    public void showDiff(Project project, DiffRequest request) {
        Host.INSTANCE.report("Diff [" + request.getTitle() + "]"
                + (request instanceof SimpleDiffRequest r ? " " + String.join(" | ", r.getContentTitles()) : ""));
    }
}
