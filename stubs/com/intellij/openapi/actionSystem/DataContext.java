// Stand-in for the IntelliJ Platform's DataContext: gives data (editor, project, ...) by id.
package com.intellij.openapi.actionSystem;

public interface DataContext {
    Object getData(String dataId);

    @SuppressWarnings("unchecked")
    default <T> T getData(DataKey<T> key) {
        return (T) getData(key.getName());
    }
}
