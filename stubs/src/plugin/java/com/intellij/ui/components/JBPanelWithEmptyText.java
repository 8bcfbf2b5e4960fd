// Stand-in for IntelliJ's com.intellij.ui.components.JBPanelWithEmptyText (not in kotlin-compiler): a
// JBPanel with a layout; the text shown when it is empty is kept as its tool tip.
package com.intellij.ui.components;

import java.awt.LayoutManager;

public class JBPanelWithEmptyText extends JBPanel<JBPanelWithEmptyText> {
    public JBPanelWithEmptyText() {
        super(new java.awt.FlowLayout());
    }

    public JBPanelWithEmptyText(LayoutManager layout) {
        super(layout);
    }

    public JBPanelWithEmptyText withEmptyText(String text) {
        setToolTipText(text);
        return this;
    }
}
