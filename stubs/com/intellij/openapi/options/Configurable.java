// Stand-in for the IntelliJ Platform's Configurable: a settings page that builds its panel, tells if edited and applies.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
    String getDisplayName();

    JComponent createComponent();

    boolean isModified();

    void apply();

    default void reset() {
    }

    default void disposeUIResources() {
    }
}
