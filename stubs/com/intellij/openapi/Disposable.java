// Stand-in for the IntelliJ Platform's Disposable: something that frees what it holds when disposed.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
