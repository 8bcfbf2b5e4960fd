// Stand-in for IntelliJ's com.intellij.ui.components.JBTextField (IDE platform, not in
// kotlin-compiler): a plain Swing JTextField (of a given width in columns) that shows its empty text
// while it holds none.
package com.intellij.ui.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

import com.intellij.util.ui.StatusText;

import org.jetbrains.annotations.NotNull;

public class JBTextField extends JTextField {
    private final StatusText emptyText = new StatusText();

    public JBTextField() {
        super();
    }

    public JBTextField(String text) {
        super(text);
    }

    public JBTextField(int columns) {
        super(columns);
    }

    public JBTextField(String text, int columns) {
        super(text, columns);
    }

    @NotNull
    public StatusText getEmptyText() {
        return emptyText;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getText().isEmpty() && !emptyText.getText().isEmpty()) {
            Insets insets = getInsets();
            g.setColor(Color.GRAY);
            g.drawString(emptyText.getText(), insets.left, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
