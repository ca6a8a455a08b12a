// Stand-in for the IntelliJ Platform's Logger: writes "LEVEL name: message" lines to standard error.
package com.intellij.openapi.diagnostic;

public class Logger {
    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public void info(String message, Throwable t) {
        log("INFO", message, t);
    }

    public void warn(String message, Throwable t) {
        log("WARN", message, t);
    }

    public void error(String message, Throwable t) {
        log("ERROR", message, t);
    }

    /**
     * Writes only to standard error, whereas the platform logs to its log file.
     */
    private void log(String level, String message, Throwable t) {
        System.err.println(level + " " + name + ": " + message);
        if (t != null) t.printStackTrace();
    }
}
