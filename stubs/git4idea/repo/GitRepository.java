// Stand-in for Git4Idea's GitRepository: a repository whose remotes come from `git remote -v`.
package git4idea.repo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs git remote -v on each call, merging each remote's fetch and push URLs without repeats; an
 * I/O failure yields no remotes.
 */
public class GitRepository {
    private final File root;

    public GitRepository(File root) {
        this.root = root;
    }

    public Collection<GitRemote> getRemotes() {
        Map<String, Set<String>> urls = new LinkedHashMap<>();
        try {
            Process git = new ProcessBuilder("git", "remote", "-v").directory(root)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader out = git.inputReader()) {
                for (String line; (line = out.readLine()) != null; ) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) urls.computeIfAbsent(parts[0], k -> new LinkedHashSet<>()).add(parts[1]);
                }
            }
        } catch (IOException e) {
            return List.of();
        }
        List<GitRemote> remotes = new ArrayList<>();
        urls.values().forEach(u -> remotes.add(new GitRemote(new ArrayList<>(u))));
        return remotes;
    }
}
