// Stand-in for the IntelliJ Platform's FileEditorState: a file editor's saved state (none is kept here).
package com.intellij.openapi.fileEditor;

public interface FileEditorState {
}
