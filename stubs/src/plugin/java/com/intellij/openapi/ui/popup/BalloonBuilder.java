// Stand-in for IntelliJ's com.intellij.openapi.ui.popup.BalloonBuilder (not in kotlin-compiler): builds a
// balloon whose text, when shown, goes to the log with its message type.
package com.intellij.openapi.ui.popup;

import javax.swing.JComponent;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.ui.MessageType;
import com.intellij.ui.awt.RelativePoint;

public class BalloonBuilder {
    private static final Logger LOG = Logger.getInstance(Balloon.class);

    private final String text;
    private final MessageType type;

    BalloonBuilder(String text, MessageType type) {
        this.text = text;
        this.type = type;
    }

    /**
     * This setter and the two below ignore their argument and return the builder unchanged, while
     * IntelliJ's builder applies each setting to the balloon it creates.
     */
    public BalloonBuilder setHideOnClickOutside(boolean hide) {
        return this;
    }

    public BalloonBuilder setHideOnKeyOutside(boolean hide) {
        return this;
    }

    public BalloonBuilder setFadeoutTime(long fadeoutTime) {
        return this;
    }

    /**
     * Unlike IntelliJ's balloon, which draws a bubble over its target, this one only logs its text
     * when shown, and hide and dispose do nothing.
     */
    public Balloon createBalloon() {
        return new Balloon() {
            @Override
            public void show(RelativePoint target, Position preferredPosition) {
                log();
            }

            @Override
            public void showInCenterOf(JComponent component) {
                log();
            }

            @Override
            public void hide() {
            }

            @Override
            public void dispose() {
            }
        };
    }

    private void log() {
        if (type == MessageType.ERROR) {
            LOG.warn("Balloon (error): " + text);
        } else {
            LOG.info("Balloon (" + (type == MessageType.WARNING ? "warning" : "info") + "): " + text);
        }
    }
}
