// Stand-in for IntelliJ's com.intellij.ui.NonFocusableCheckBox (not in kotlin-compiler): a Swing check box
// that takes no focus.
package com.intellij.ui;

import javax.swing.JCheckBox;

public class NonFocusableCheckBox extends JCheckBox {
    public NonFocusableCheckBox(String text) {
        super(text);
        setFocusable(false);
    }

    public NonFocusableCheckBox() {
        setFocusable(false);
    }
}
