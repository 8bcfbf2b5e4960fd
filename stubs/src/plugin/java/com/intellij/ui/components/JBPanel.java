// Stand-in for IntelliJ's com.intellij.ui.components.JBPanel (IDE platform, not in kotlin-compiler):
// a plain Swing JPanel with a layout; a preferred width or size or a minimum height the code sets (with...)
// wins over the layout's.
package com.intellij.ui.components;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Sizes set through the with methods are used as raw pixels here, whereas IntelliJ's JBPanel
 * scales them by the UI scale factor.
 */
public class JBPanel<T extends JBPanel> extends JPanel {
    private Integer preferredWidth;
    private Integer preferredHeight;
    private Integer minimumHeight;

    public JBPanel() {
        super();
    }

    public JBPanel(LayoutManager layout) {
        super(layout);
    }

    @SuppressWarnings("unchecked")
    public T withBorder(Border border) {
        setBorder(border);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withPreferredWidth(int width) {
        preferredWidth = width;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withPreferredSize(int width, int height) {
        preferredWidth = width;
        preferredHeight = height;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withMinimumHeight(int height) {
        minimumHeight = height;
        return (T) this;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension size = super.getMinimumSize();
        if (isMinimumSizeSet() || minimumHeight == null) {
            return size;
        }
        return new Dimension(size.width, minimumHeight);
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        if (isPreferredSizeSet()) {
            return size;
        }
        return new Dimension(preferredWidth != null ? preferredWidth : size.width,
                preferredHeight != null ? preferredHeight : size.height);
    }
}
