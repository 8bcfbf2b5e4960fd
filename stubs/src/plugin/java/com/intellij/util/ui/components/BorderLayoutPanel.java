// Stand-in for IntelliJ's com.intellij.util.ui.components.BorderLayoutPanel (not in kotlin-compiler): a
// JPanel with a BorderLayout and the chained add/with helpers.
package com.intellij.util.ui.components;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.Border;

public class BorderLayoutPanel extends JPanel {
    private int preferredWidth = -1;
    private int preferredHeight = -1;
    private int maximumWidth = -1;

    public BorderLayoutPanel() {
        this(0, 0);
    }

    public BorderLayoutPanel(int hgap, int vgap) {
        super(new BorderLayout(hgap, vgap));
    }

    public BorderLayoutPanel addToCenter(Component comp) {
        add(comp, BorderLayout.CENTER);
        return this;
    }

    public BorderLayoutPanel addToRight(Component comp) {
        add(comp, BorderLayout.EAST);
        return this;
    }

    public BorderLayoutPanel addToLeft(Component comp) {
        add(comp, BorderLayout.WEST);
        return this;
    }

    public BorderLayoutPanel addToTop(Component comp) {
        add(comp, BorderLayout.NORTH);
        return this;
    }

    public BorderLayoutPanel addToBottom(Component comp) {
        add(comp, BorderLayout.SOUTH);
        return this;
    }

    public BorderLayoutPanel withBorder(Border border) {
        setBorder(border);
        return this;
    }

    public BorderLayoutPanel withPreferredWidth(int width) {
        preferredWidth = width;
        return this;
    }

    public BorderLayoutPanel withMaximumWidth(int width) {
        maximumWidth = width;
        return this;
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return new Dimension(preferredWidth >= 0 ? preferredWidth : size.width,
                preferredHeight >= 0 ? preferredHeight : size.height);
    }

    @Override
    public Dimension getMaximumSize() {
        Dimension size = super.getMaximumSize();
        return maximumWidth >= 0 ? new Dimension(maximumWidth, size.height) : size;
    }
}
