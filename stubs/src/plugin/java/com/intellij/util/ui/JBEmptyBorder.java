// Stand-in for IntelliJ's com.intellij.util.ui.JBEmptyBorder (not in kotlin-compiler): a plain empty border.
package com.intellij.util.ui;

import java.awt.Insets;

import javax.swing.border.EmptyBorder;

public class JBEmptyBorder extends EmptyBorder {
    public JBEmptyBorder(int top, int left, int bottom, int right) {
        super(top, left, bottom, right);
    }

    public JBEmptyBorder(int offset) {
        this(offset, offset, offset, offset);
    }

    public JBEmptyBorder(Insets insets) {
        super(insets);
    }
}
