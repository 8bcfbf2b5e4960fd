// Stand-in for IntelliJ's com.intellij.ui.components.JBScrollPane (not in kotlin-compiler): a plain Swing
// JScrollPane.
package com.intellij.ui.components;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Uses Swing's own scroll bars, not IntelliJ's JBScrollBar.
 */
public class JBScrollPane extends JScrollPane {
    public JBScrollPane() {
        super();
    }

    public JBScrollPane(Component view) {
        super(view);
    }

    public JBScrollPane(int vsbPolicy, int hsbPolicy) {
        super(vsbPolicy, hsbPolicy);
    }

    public JBScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        super(view, vsbPolicy, hsbPolicy);
    }
}
