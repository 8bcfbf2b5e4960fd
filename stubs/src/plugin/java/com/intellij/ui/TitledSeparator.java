// Stand-in for IntelliJ's com.intellij.ui.TitledSeparator (not in kotlin-compiler): a title followed by a
// horizontal separator line.
package com.intellij.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TitledSeparator extends JPanel {
    private final JLabel label = new JLabel();

    public TitledSeparator() {
        this("");
    }

    public TitledSeparator(String text) {
        super(new GridBagLayout());
        label.setText(text);
        add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));
        add(new JSeparator(), new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    public String getText() {
        return label.getText();
    }

    public void setText(String text) {
        label.setText(text);
    }
}
