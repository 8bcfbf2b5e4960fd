// Stand-in for IntelliJ's com.intellij.ui.IdeBorderFactory (not in kotlin-compiler): a plain Swing titled
// border, with room around it when the code gives insets.
package com.intellij.ui;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class IdeBorderFactory {
    public static Border createTitledBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }

    public static Border createTitledBorder(String title, boolean hasIndent) {
        return BorderFactory.createTitledBorder(title);
    }

    public static Border createTitledBorder(String title, boolean hasIndent, Insets insets) {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right),
                BorderFactory.createTitledBorder(title));
    }
}
