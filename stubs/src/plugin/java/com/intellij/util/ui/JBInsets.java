// Stand-in for IntelliJ's com.intellij.util.ui.JBInsets (not in kotlin-compiler): plain AWT insets.
package com.intellij.util.ui;

import java.awt.Dimension;
import java.awt.Insets;

public class JBInsets extends Insets {
    public JBInsets(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    /** Grows the size by the insets. */
    public static void addTo(Dimension size, Insets insets) {
        if (insets != null) {
            size.width += insets.left + insets.right;
            size.height += insets.top + insets.bottom;
        }
    }
}
