// Stand-in for IntelliJ's com.intellij.ui.components.JBRadioButton (not in kotlin-compiler): a plain
// Swing JRadioButton.
package com.intellij.ui.components;

import javax.swing.JRadioButton;

public class JBRadioButton extends JRadioButton {
    public JBRadioButton() {
        super();
    }

    public JBRadioButton(String text) {
        super(text);
    }

    public JBRadioButton(String text, boolean selected) {
        super(text, selected);
    }
}
