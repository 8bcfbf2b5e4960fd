// Stand-in for IntelliJ's com.intellij.ui.SizedIcon (not in kotlin-compiler): an icon of a fixed size that
// paints the code's icon centred in it.
package com.intellij.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class SizedIcon implements Icon {
    private final Icon delegate;
    private final int width;
    private final int height;

    public SizedIcon(Icon delegate, int width, int height) {
        this.delegate = delegate;
        this.width = width;
        this.height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (delegate != null) {
            delegate.paintIcon(c, g, x + (width - delegate.getIconWidth()) / 2,
                    y + (height - delegate.getIconHeight()) / 2);
        }
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
