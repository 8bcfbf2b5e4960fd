// Stand-in for IntelliJ's com.intellij.ui.components.JBPasswordField (not in kotlin-compiler): a plain
// Swing JPasswordField.
package com.intellij.ui.components;

import javax.swing.JPasswordField;

public class JBPasswordField extends JPasswordField {
    public JBPasswordField() {
        super();
    }
}
