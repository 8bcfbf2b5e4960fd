// Stand-in for IntelliJ's com.intellij.ui.ComboboxSpeedSearch (not in kotlin-compiler): speed search over
// the items of a Swing combo box, matching each item's toString and selecting the first match.
package com.intellij.ui;

import javax.swing.JComboBox;

import org.jetbrains.annotations.NotNull;

public class ComboboxSpeedSearch extends SpeedSearchBase<JComboBox> {
    public ComboboxSpeedSearch(@NotNull JComboBox comboBox) {
        super(comboBox);
    }

    @Override
    protected Object @NotNull [] getAllElements() {
        Object[] elements = new Object[myComponent.getItemCount()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = myComponent.getItemAt(i);
        }
        return elements;
    }

    @Override
    protected String getElementText(Object element) {
        return element == null ? null : element.toString();
    }

    @Override
    protected void selectElement(Object element, String selectedText) {
        myComponent.setSelectedItem(element);
    }
}
