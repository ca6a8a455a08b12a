// Stand-in for the IntelliJ Platform's FileEditorPolicy: whether a provider's editor goes with or instead of the text editor (here it always replaces it).
package com.intellij.openapi.fileEditor;

public enum FileEditorPolicy {
    NONE, HIDE_DEFAULT_EDITOR
}
