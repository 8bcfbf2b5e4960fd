// Stand-in for IntelliJ's com.intellij.ui.ListSpeedSearch (not in kotlin-compiler): speed search over the
// items of a Swing list, matching each item's toString and selecting the first match.
package com.intellij.ui;

import javax.swing.JList;
import javax.swing.ListModel;

import org.jetbrains.annotations.NotNull;

public class ListSpeedSearch<T> extends SpeedSearchBase<JList<T>> {
    public ListSpeedSearch(@NotNull JList<T> list) {
        super(list);
    }

    @Override
    protected Object @NotNull [] getAllElements() {
        ListModel<T> model = myComponent.getModel();
        Object[] elements = new Object[model.getSize()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = model.getElementAt(i);
        }
        return elements;
    }

    @Override
    protected String getElementText(Object element) {
        return element == null ? null : element.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void selectElement(Object element, String selectedText) {
        myComponent.setSelectedValue(element, true);
    }
}
