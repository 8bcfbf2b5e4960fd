// Stand-in for IntelliJ's com.intellij.util.ui.JBDimension (not in kotlin-compiler): a plain dimension.
package com.intellij.util.ui;

import java.awt.Dimension;

public class JBDimension extends Dimension {
    public JBDimension(int width, int height) {
        super(width, height);
    }

    public static JBDimension create(Dimension size) {
        return size instanceof JBDimension ? (JBDimension) size : new JBDimension(size.width, size.height);
    }
}
