// Stand-in for IntelliJ's com.intellij.ui.ScrollPaneFactory (not in kotlin-compiler): plain Swing scroll
// panes around the code's component, with or without a border and with the given scroll bar policies.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

import com.intellij.ui.components.JBScrollPane;

public class ScrollPaneFactory {
    public static JScrollPane createScrollPane(Component view) {
        return new JBScrollPane(view);
    }

    public static JScrollPane createScrollPane(Component view, boolean withoutBorder) {
        JScrollPane pane = new JBScrollPane(view);
        if (withoutBorder) {
            pane.setBorder(null);
        }
        return pane;
    }

    public static JScrollPane createScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
        return new JBScrollPane(view, vsbPolicy, hsbPolicy);
    }
}
