// Stand-in for IntelliJ's com.intellij.ui.DoubleClickListener (not in kotlin-compiler): a mouse listener
// that the code installs on a component and that calls its onDoubleClick on each left double click.
package com.intellij.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

public abstract class DoubleClickListener extends MouseAdapter {
    protected abstract boolean onDoubleClick(@NotNull MouseEvent event);

    public void installOn(@NotNull Component c) {
        c.addMouseListener(this);
    }

    public void uninstall(@NotNull Component c) {
        c.removeMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && onDoubleClick(e)) {
            e.consume();
        }
    }
}
