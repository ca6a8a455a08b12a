// Stand-in for the IntelliJ Platform's PsiDirectory: a folder, into which a file can be added (written to disk).
package com.intellij.psi;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class PsiDirectory implements PsiElement {
    private final Project project;
    private final VirtualFile directory;

    public PsiDirectory(Project project, VirtualFile directory) {
        this.project = project;
        this.directory = directory;
    }

    /**
     * Takes only a PsiFile and writes its text straight to disk, overwriting any file of that
     * name, where the platform refuses a name clash.
     */
    public PsiElement add(PsiElement element) {
        PsiFile file = (PsiFile) element;
        Path path = Path.of(directory.getPath(), file.getName());
        try {
            Files.writeString(path, file.getText());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByPath(path.toString()));
    }

    @Override
    public String getText() {
        return null;
    }

    @Override
    public TextRange getTextRange() {
        return null;
    }

    @Override
    public PsiFile getContainingFile() {
        return null;
    }
}
