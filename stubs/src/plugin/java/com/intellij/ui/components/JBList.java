// Stand-in for IntelliJ's com.intellij.ui.components.JBList (IDE platform, not in kotlin-compiler):
// a plain Swing JList over a list model, which shows its empty text while it has no items.
package com.intellij.ui.components;

import java.awt.Color;
import java.awt.Graphics;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListModel;

import com.intellij.util.ui.StatusText;

import org.jetbrains.annotations.NotNull;

/**
 * Draws the empty text in gray at a fixed spot, 8 pixels in and two line heights down, whereas
 * IntelliJ's JBList has its StatusText centre the text horizontally.
 */
public class JBList<E> extends JList<E> {
    private final StatusText emptyText = new StatusText();

    public JBList() {
        super();
    }

    public JBList(ListModel<E> dataModel) {
        super(dataModel);
    }

    public JBList(@NotNull Collection<? extends E> items) {
        this(createDefaultListModel(items));
    }

    @SafeVarargs
    public JBList(E... items) {
        this(createDefaultListModel(Arrays.asList(items)));
    }

    @NotNull
    public static <T> DefaultListModel<T> createDefaultListModel(@NotNull Collection<? extends T> items) {
        DefaultListModel<T> model = new DefaultListModel<>();
        for (T item : items) {
            model.addElement(item);
        }
        return model;
    }

    @NotNull
    public StatusText getEmptyText() {
        return emptyText;
    }

    public void setEmptyText(@NotNull String text) {
        emptyText.setText(text);
    }

    public int getItemsCount() {
        return getModel().getSize();
    }

    public boolean isEmpty() {
        return getModel().getSize() == 0;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (isEmpty() && !emptyText.getText().isEmpty()) {
            g.setColor(Color.GRAY);
            g.drawString(emptyText.getText(), 8, g.getFontMetrics().getHeight() * 2);
        }
    }
}
