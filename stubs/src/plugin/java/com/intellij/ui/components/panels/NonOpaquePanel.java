// Stand-in for IntelliJ's com.intellij.ui.components.panels.NonOpaquePanel (not in kotlin-compiler): a
// Wrapper panel that paints no background.
package com.intellij.ui.components.panels;

import java.awt.LayoutManager;

import javax.swing.JComponent;

public class NonOpaquePanel extends Wrapper {
    public NonOpaquePanel() {
        super();
        setOpaque(false);
    }

    public NonOpaquePanel(JComponent content) {
        super(content);
        setOpaque(false);
    }

    public NonOpaquePanel(LayoutManager layout) {
        super(layout);
        setOpaque(false);
    }
}
