// Stand-in for Git4Idea's GitRemote: a remote's URLs.
package git4idea.repo;

import java.util.List;

public class GitRemote {
    private final List<String> urls;

    public GitRemote(List<String> urls) {
        this.urls = urls;
    }

    public List<String> getUrls() {
        return urls;
    }
}
