// Stand-in for the IntelliJ Platform's Presentation: an action's text and its enabled and visible flags.
package com.intellij.openapi.actionSystem;

/**
 * Setters here notify no one, unlike the platform's Presentation, which fires property change
 * events to its listeners.
 */
public class Presentation implements Cloneable {
    private String text;
    private boolean enabled = true;
    private boolean visible = true;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isEnabledAndVisible() { return enabled && visible; }

    public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }

    @Override
    public Presentation clone() {
        try {
            return (Presentation) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
