// Stand-in for IntelliJ's com.intellij.ui.ComboboxWithBrowseButton (not in kotlin-compiler): a panel with
// the code's combo box and a browse button beside it that runs the code's action listeners.
package com.intellij.ui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class ComboboxWithBrowseButton extends JPanel {
    private final JComboBox comboBox;
    private final JButton button = new JButton("...");

    public ComboboxWithBrowseButton(JComboBox comboBox) {
        super(new BorderLayout(2, 0));
        this.comboBox = comboBox;
        add(comboBox, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
    }

    public JComboBox getComboBox() {
        return comboBox;
    }

    public void setButtonIcon(Icon icon) {
        button.setIcon(icon);
        button.setText(icon == null ? "..." : null);
    }

    public JButton getButton() {
        return button;
    }

    public void setButtonEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    public void addActionListener(ActionListener listener) {
        button.addActionListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        comboBox.setEnabled(enabled);
        button.setEnabled(enabled);
    }
}
