// Stand-in for IntelliJ's com.intellij.ui.JBCardLayout (not in kotlin-compiler): a plain CardLayout; a
// swipe shows the named card at once.
package com.intellij.ui;

import java.awt.CardLayout;
import java.awt.Container;

public class JBCardLayout extends CardLayout {
    public enum SwipeDirection {
        FORWARD, BACKWARD, AUTO
    }

    public void swipe(Container parent, String name, SwipeDirection direction) {
        show(parent, name);
    }
}
