// Stand-in for IntelliJ's com.intellij.ui.components.JBPanelWithEmptyText (not in kotlin-compiler): a
// JBPanel with a layout that shows its empty text while it holds no component.
package com.intellij.ui.components;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.LayoutManager;

import com.intellij.util.ui.StatusText;

import org.jetbrains.annotations.NotNull;

public class JBPanelWithEmptyText extends JBPanel<JBPanelWithEmptyText> {
    private final StatusText emptyText = new StatusText();

    public JBPanelWithEmptyText() {
        super(new FlowLayout());
    }

    public JBPanelWithEmptyText(LayoutManager layout) {
        super(layout);
    }

    @NotNull
    public StatusText getEmptyText() {
        return emptyText;
    }

    public JBPanelWithEmptyText withEmptyText(String text) {
        emptyText.setText(text);
        return this;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (getComponentCount() == 0 && !emptyText.getText().isEmpty()) {
            g.setColor(Color.GRAY);
            int width = g.getFontMetrics().stringWidth(emptyText.getText());
            g.drawString(emptyText.getText(), Math.max(0, (getWidth() - width) / 2), g.getFontMetrics().getHeight() * 2);
        }
    }
}
