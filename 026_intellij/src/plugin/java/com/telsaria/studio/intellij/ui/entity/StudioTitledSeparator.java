/*
 * Builds a horizontal row for a group title: a line, the centred gray label in the titled-border
 * font, then another line, all on white. Each line sits in its own panel below a vertical gap of
 * half the label's height, which puts the line near the label's middle; e.g. a label 16 pixels
 * tall places it 8 pixels down.
 */
package com.telsaria.studio.intellij.ui.entity;

import com.intellij.ui.JBColor;
import com.intellij.util.ui.UIUtil;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

public class StudioTitledSeparator extends JPanel {

    public StudioTitledSeparator(@NotNull String title, int spacing) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        JLabel eastLabel = new JLabel(title);
        int labelHeight = eastLabel.getPreferredSize().height;
        int h = labelHeight / 2;

        setBackground(JBColor.WHITE);

        // A negative spacing, as the one-argument constructor passes, adds no gap beside the
        // label; zero or more adds that many pixels on each side.
        boolean hasText = spacing >= 0;

        add(createSeparator(h));

        if (hasText)
            add(Box.createHorizontalStrut(spacing));

        eastLabel.setHorizontalAlignment(SwingConstants.CENTER);
        add(eastLabel);

        if (hasText)
            add(Box.createHorizontalStrut(spacing));

        eastLabel.setBackground(JBColor.WHITE);
        eastLabel.setForeground(JBColor.GRAY);
        eastLabel.setFont(UIUtil.getTitledBorderFont());
        add(createSeparator(h));
    }

    private static JComponent createSeparator(int h) {
        JPanel p = new JPanel();
        p.setBackground(JBColor.WHITE);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.add(Box.createVerticalStrut(h));
        p.add(new JSeparator());
        return p;
    }

    public StudioTitledSeparator(@NotNull String title) {
        this(title, -1);
    }
}
