// Stand-in for IntelliJ's com.intellij.util.ui.JBUI (IDE platform, not in kotlin-compiler): only
// insets, plain AWT insets (the host does no HiDPI scaling).
package com.intellij.util.ui;

import java.awt.Insets;

public class JBUI {
    public static Insets insets(int top, int left, int bottom, int right) {
        return new Insets(top, left, bottom, right);
    }
}
