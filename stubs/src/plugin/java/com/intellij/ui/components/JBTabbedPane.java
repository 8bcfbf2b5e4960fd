// Stand-in for IntelliJ's com.intellij.ui.components.JBTabbedPane (not in kotlin-compiler): a plain Swing
// JTabbedPane.
package com.intellij.ui.components;

import java.awt.Insets;

import javax.swing.JTabbedPane;

public class JBTabbedPane extends JTabbedPane {
    private Insets tabComponentInsets = new Insets(0, 0, 0, 0);

    public JBTabbedPane() {
        super();
    }

    public JBTabbedPane(int tabPlacement) {
        super(tabPlacement);
    }

    public JBTabbedPane(int tabPlacement, int tabLayoutPolicy) {
        super(tabPlacement, tabLayoutPolicy);
    }

    /** The insets around each tab's component. */
    protected Insets getInsetsForTabComponent() {
        return tabComponentInsets;
    }

    public void setTabComponentInsets(Insets insets) {
        tabComponentInsets = insets;
    }
}
