// Stand-in for the IntelliJ Platform's PsiManager: one PsiFile per file of a project, and PsiDirectories for folders.
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.impl.source.PsiFileImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PsiManager {
    private static final Map<Project, PsiManager> managers = new ConcurrentHashMap<>();
    private final Project project;
    private final Map<VirtualFile, PsiFile> files = new ConcurrentHashMap<>();

    private PsiManager(Project project) {
        this.project = project;
    }

    public static PsiManager getInstance(Project project) {
        return managers.computeIfAbsent(project, PsiManager::new);
    }

    public PsiFile findFile(VirtualFile file) {
        return file.isDirectory() ? null : files.computeIfAbsent(file, f -> new PsiFileImpl(project, f));
    }

    /**
     * This stub makes a new PsiDirectory on every call, unlike the IntelliJ Platform, which keeps
     * one per folder.
     */
    public PsiDirectory findDirectory(VirtualFile file) {
        return file.isDirectory() ? new PsiDirectory(project, file) : null;
    }
}
