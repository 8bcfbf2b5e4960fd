// Stand-in for IntelliJ's com.intellij.ui.SimpleListCellRenderer (not in kotlin-compiler): a label list
// cell renderer whose text and icon the code's customizer sets for each cell.
package com.intellij.ui;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

import com.intellij.ui.components.JBLabel;

import org.jetbrains.annotations.NotNull;

public abstract class SimpleListCellRenderer<T> extends JBLabel implements ListCellRenderer<T> {
    public interface Customizer<T> {
        void customize(@NotNull JBLabel label, T value, int index);
    }

    protected SimpleListCellRenderer() {
        super("");
        setOpaque(true);
    }

    @NotNull
    public static <T> SimpleListCellRenderer<T> create(@NotNull Customizer<? super T> customizer) {
        return new SimpleListCellRenderer<T>() {
            @Override
            public void customize(@NotNull JList<? extends T> list, T value, int index, boolean selected,
                                  boolean hasFocus) {
                customizer.customize(this, value, index);
            }
        };
    }

    @Override
    public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected,
                                                  boolean hasFocus) {
        setText(null);
        setIcon(null);
        setFont(list.getFont());
        setBackground(selected ? list.getSelectionBackground() : list.getBackground());
        setForeground(selected ? list.getSelectionForeground() : list.getForeground());
        customize(list, value, index, selected, hasFocus);
        return this;
    }

    public abstract void customize(@NotNull JList<? extends T> list, T value, int index, boolean selected,
                                   boolean hasFocus);
}
