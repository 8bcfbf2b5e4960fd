/*
 * Turns each list item into display text and leaves selection, focus and colouring to the default
 * label renderer.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.telsaria.studio.intellij.appcomponents.descriptor.AppComponentDescriptor;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a suggested add-on in the marketplace search popup: its name, then its vendor.
 */
class AppComponentDescriptorRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // A descriptor named "Charts" from vendor "X" shows as "Charts  X", with two spaces
        // between them. Any other value is shown through String.valueOf.
        String text = value instanceof AppComponentDescriptor
                ? ((AppComponentDescriptor) value).getName() + "  " + ((AppComponentDescriptor) value).getVendor()
                : String.valueOf(value);
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
