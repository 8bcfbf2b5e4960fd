// Stand-in for IntelliJ's com.intellij.ui.components.JBLabel (IDE platform, not in kotlin-compiler):
// a plain Swing JLabel.
package com.intellij.ui.components;

import javax.swing.JLabel;

public class JBLabel extends JLabel {
    public JBLabel(String text) {
        super(text);
    }
}
