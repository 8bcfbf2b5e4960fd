// Stand-in for IntelliJ's com.intellij.ui.ListCellRendererWrapper (not in kotlin-compiler): a list cell
// renderer on Swing's default one; the code's customize sets the cell's text and icon.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class ListCellRendererWrapper<T> implements ListCellRenderer<T> {
    private final DefaultListCellRenderer delegate = new DefaultListCellRenderer();
    private String text;
    private Icon icon;
    private boolean textSet;

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected,
                                                  boolean hasFocus) {
        text = null;
        icon = null;
        textSet = false;
        customize(list, value, index, selected, hasFocus);
        Component c = delegate.getListCellRendererComponent(list, textSet ? text : value, index, selected, hasFocus);
        delegate.setIcon(icon);
        return c;
    }

    public abstract void customize(JList list, T value, int index, boolean selected, boolean hasFocus);

    public void setText(String text) {
        this.text = text;
        this.textSet = true;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
