// Stand-in for the IntelliJ Platform's @Service: marks a class created once, on first request, at the given level.
package com.intellij.openapi.components;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Service {
    Level[] value() default {};

    enum Level { APP, PROJECT }
}
