// Stand-in for IntelliJ's com.intellij.ui.JBCardLayout (not in kotlin-compiler): a plain Swing CardLayout
// and the directions a wizard names when it turns a page.
package com.intellij.ui;

import java.awt.CardLayout;

public class JBCardLayout extends CardLayout {
    public enum SwipeDirection {
        FORWARD, BACKWARD
    }
}
