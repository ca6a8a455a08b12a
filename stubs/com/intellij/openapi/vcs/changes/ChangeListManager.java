// Stand-in for the IntelliJ Platform's ChangeListManager: a project's uncommitted changes, read from its folder's Git repository (`git diff HEAD`).
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.FilePath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Changes are read by running git in the project's base path on each call, with errors swallowed
 * so that a failed git run gives no changes, instead of coming from the platform's tracked change
 * lists.
 */
public class ChangeListManager {
    private final File root;

    private ChangeListManager(Project project) {
        root = new File(project.getBasePath());
    }

    public static ChangeListManager getInstance(Project project) {
        // Each call builds a new manager, where the platform keeps one instance per project.
        return new ChangeListManager(project);
    }

    /** The staged and unstaged changes against HEAD: added, deleted and modified files. */
    public Collection<Change> getAllChanges() {
        List<Change> changes = new ArrayList<>();
        for (String line : git("diff", "HEAD", "--name-status", "--no-renames").split("\n")) {
            if (line.isEmpty()) continue;
            String status = line.substring(0, 1), path = line.substring(line.indexOf('\t') + 1);
            changes.add(new Change(status.equals("A") ? null : revision(path, true), status.equals("D") ? null : revision(path, false)));
        }
        return changes;
    }

    private ContentRevision revision(String path, boolean head) {
        FilePath file = () -> new File(root, path).getPath().replace('\\', '/');
        return new ContentRevision() {
            public String getContent() {
                try {
                    return head ? git("show", "HEAD:" + path) : java.nio.file.Files.readString(new File(root, path).toPath());
                } catch (IOException e) {
                    return null;
                }
            }

            public FilePath getFile() {
                return file;
            }
        };
    }

    private String git(String... args) {
        List<String> command = new ArrayList<>(List.of(args));
        command.add(0, "git");
        try {
            Process git = new ProcessBuilder(command).directory(root).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            return new String(git.getInputStream().readAllBytes());
        } catch (IOException e) {
            return "";
        }
    }
}
