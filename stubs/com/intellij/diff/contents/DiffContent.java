// Stand-in for the IntelliJ Platform's DiffContent: one side of a diff.
package com.intellij.diff.contents;

public interface DiffContent {
}
