// Stand-in for the IntelliJ Platform's ToolWindow: a side window with contents; showing it publishes toolWindowShown on the project bus.
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ex.ToolWindowManagerListener;
import com.intellij.ui.content.ContentManager;

import java.util.List;

public class ToolWindow {
    private final Project project;
    private final String id;
    private final ContentManager contentManager = new ContentManager();
    private volatile boolean visible;

    public ToolWindow(Project project, String id) {
        this.project = project;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public ContentManager getContentManager() {
        return contentManager;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        if (visible) return;
        visible = true;
        project.getMessageBus().syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this);
    }

    /** Stand-in: hides the window, so the next show() publishes toolWindowShown again. */
    public void hide() {
        visible = false;
    }

    public void activate(Runnable runnable) {
        activate(runnable, true);
    }

    public void activate(Runnable runnable, boolean autoFocus) {
        show();
        if (runnable != null) runnable.run();
    }

    public void setTitleActions(List<? extends AnAction> actions) {
        // the title bar is not drawn
    }
}
