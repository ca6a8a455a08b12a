// Stand-in for the IntelliJ Platform's WriteCommandAction: runs the block at once (no undo, no write lock here).
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public final class WriteCommandAction {
    public static void runWriteCommandAction(Project project, Runnable runnable) {
        runnable.run();
    }
}
