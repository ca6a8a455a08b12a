// Stand-in for the IntelliJ Platform's @State: the name and storage file of a PersistentStateComponent's state.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface State {
    String name();

    Storage[] storages() default {};
}
