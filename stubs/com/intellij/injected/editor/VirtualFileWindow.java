// Stand-in for the IntelliJ Platform's VirtualFileWindow: marks the file of a language fragment injected into another file (none occur here).
package com.intellij.injected.editor;

public interface VirtualFileWindow {
}
