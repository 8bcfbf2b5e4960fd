// Stand-in for IntelliJ's com.intellij.openapi.externalSystem.util.PaintAwarePanel (not in
// kotlin-compiler): a plain panel with the layout the code gives it.
package com.intellij.openapi.externalSystem.util;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class PaintAwarePanel extends JPanel {
    public PaintAwarePanel() {
    }

    public PaintAwarePanel(LayoutManager layout) {
        super(layout);
    }
}
