// Stand-in for the IntelliJ Platform's ChangeListManager: a project's uncommitted changes (none read yet).
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.List;

public class ChangeListManager {
    public static ChangeListManager getInstance(Project project) {
        return new ChangeListManager();
    }

    public Collection<Change> getAllChanges() {
        return List.of();
    }
}
