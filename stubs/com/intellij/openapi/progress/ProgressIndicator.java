// Stand-in for the IntelliJ Platform's ProgressIndicator: the text, fraction and cancel flag of a background task.
package com.intellij.openapi.progress;

public class ProgressIndicator {
    private volatile String text;
    private volatile double fraction;
    private volatile boolean canceled;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; start.Host.INSTANCE.report("progress: " + text); }

    public double getFraction() { return fraction; }

    public void setFraction(double fraction) { this.fraction = fraction; }

    public boolean isCanceled() { return canceled; }

    public void cancel() { canceled = true; }
}
