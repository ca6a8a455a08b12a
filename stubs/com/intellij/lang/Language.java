// Stand-in for the IntelliJ Platform's Language: the language of a file, by id and display name.
package com.intellij.lang;

public class Language {
    private final String displayName;

    public Language(String id, String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
