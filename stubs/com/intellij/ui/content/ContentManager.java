// Stand-in for the IntelliJ Platform's ContentManager: a tool window's contents and the selected one.
package com.intellij.ui.content;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps contents in a list; removeAllContents ignores its dispose flag, unlike the platform, which
 * disposes removed contents when it is true.
 */
public class ContentManager {
    private final List<Content> contents = new CopyOnWriteArrayList<>();
    private volatile Content selected;

    public void addContent(Content content) {
        contents.add(content);
    }

    public boolean removeAllContents(boolean dispose) {
        contents.clear();
        selected = null;
        return true;
    }

    public void setSelectedContent(Content content) {
        selected = content;
    }

    public Content getSelectedContent() {
        return selected;
    }

    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }
}
