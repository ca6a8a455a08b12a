// Stand-in for the IntelliJ Platform's BalloonBuilder: makes a balloon with a text.
package com.intellij.openapi.ui.popup;

public class BalloonBuilder {
    private final String text;

    public BalloonBuilder(String text) {
        this.text = text;
    }

    public BalloonBuilder setFadeoutTime(long fadeoutTime) {
        return this;
    }

    public Balloon createBalloon() {
        return new Balloon(text);
    }
}
