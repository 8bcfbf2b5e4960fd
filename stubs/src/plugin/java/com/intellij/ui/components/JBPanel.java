// Stand-in for IntelliJ's com.intellij.ui.components.JBPanel (IDE platform, not in kotlin-compiler):
// a plain Swing JPanel with a layout.
package com.intellij.ui.components;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public class JBPanel<T extends JBPanel> extends JPanel {
    public JBPanel() {
        super();
    }

    public JBPanel(LayoutManager layout) {
        super(layout);
    }
}
