// Stand-in for the IntelliJ Platform's EditorColorsManager: gives the one colour scheme.
package com.intellij.openapi.editor.colors;

public class EditorColorsManager {
    private static final EditorColorsManager INSTANCE = new EditorColorsManager();
    private final EditorColorsScheme globalScheme = new EditorColorsScheme();

    public static EditorColorsManager getInstance() {
        return INSTANCE;
    }

    public EditorColorsScheme getGlobalScheme() {
        return globalScheme;
    }
}
