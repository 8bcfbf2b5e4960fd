// Stand-in for IntelliJ's com.intellij.openapi.ui.ComboBox (not in kotlin-compiler): a plain JComboBox.
package com.intellij.openapi.ui;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class ComboBox<E> extends JComboBox<E> {
    private int minimumAndPreferredWidth = -1;

    public ComboBox() {
        super();
    }

    public ComboBox(ComboBoxModel<E> model) {
        super(model);
    }

    public ComboBox(E[] items) {
        super(items);
    }

    public ComboBox(int width) {
        this();
        setMinimumAndPreferredWidth(width);
    }

    public ComboBox(ComboBoxModel<E> model, int width) {
        this(model);
        setMinimumAndPreferredWidth(width);
    }

    /** Fixes the width the combo box asks for (its height stays the look and feel's). */
    public void setMinimumAndPreferredWidth(int width) {
        minimumAndPreferredWidth = width;
    }

    /** IntelliJ picks between its own and the Swing popup; here it is always Swing's. */
    public void setSwingPopup(boolean swingPopup) {
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        return minimumAndPreferredWidth > 0 ? new Dimension(minimumAndPreferredWidth, size.height) : size;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension size = super.getMinimumSize();
        return minimumAndPreferredWidth > 0 ? new Dimension(minimumAndPreferredWidth, size.height) : size;
    }
}
