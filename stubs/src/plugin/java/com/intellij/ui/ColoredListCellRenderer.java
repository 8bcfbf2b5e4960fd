// Stand-in for IntelliJ's com.intellij.ui.ColoredListCellRenderer (not in kotlin-compiler): a list cell
// renderer that clears itself and shows what the code's customizeCellRenderer appends for each cell.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

public abstract class ColoredListCellRenderer<T> extends SimpleColoredComponent implements ListCellRenderer<T> {
    protected Color mySelectionForeground;

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected,
                                                  boolean hasFocus) {
        clear();
        setFont(list.getFont());
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        customizeCellRenderer(list, value, index, selected, hasFocus);
        if (selected && mySelectionForeground != null) {
            setForeground(mySelectionForeground);
        }
        return this;
    }

    protected abstract void customizeCellRenderer(@NotNull JList<? extends T> list, T value, int index,
                                                  boolean selected, boolean hasFocus);
}
