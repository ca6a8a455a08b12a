// Stand-in for the IntelliJ Platform's ProcessCanceledException: what a cancelled read action or task throws to stop.
package com.intellij.openapi.progress;

public class ProcessCanceledException extends RuntimeException {
}
