// Stand-in for IntelliJ's com.intellij.ui.components.JBTextField (IDE platform, not in
// kotlin-compiler): a plain Swing JTextField of a given width in columns.
package com.intellij.ui.components;

import javax.swing.JTextField;

public class JBTextField extends JTextField {
    public JBTextField(int columns) {
        super(columns);
    }
}
