// Stand-in for Git4Idea's GitRepositoryManager: the project folder is the one repository when it holds .git.
package git4idea.repo;

import com.intellij.openapi.project.Project;

import java.io.File;
import java.util.List;

public class GitRepositoryManager {
    private final Project project;

    private GitRepositoryManager(Project project) {
        this.project = project;
    }

    public static GitRepositoryManager getInstance(Project project) {
        return new GitRepositoryManager(project);
    }

    public List<GitRepository> getRepositories() {
        File root = new File(project.getBasePath());
        return new File(root, ".git").exists() ? List.of(new GitRepository(root)) : List.of();
    }
}
