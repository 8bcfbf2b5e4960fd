// Stand-in for IntelliJ's com.intellij.openapi.ui.ComboBox (not in kotlin-compiler): a plain JComboBox.
package com.intellij.openapi.ui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.plaf.basic.ComboPopup;

public class ComboBox<E> extends JComboBox<E> {
    public ComboBox() {
        super();
    }

    public ComboBox(ComboBoxModel<E> model) {
        super(model);
    }

    public ComboBox(E[] items) {
        super(items);
    }

    @SuppressWarnings("unchecked")
    public E getSelectedItemTyped() {
        return (E) getSelectedItem();
    }

    @SuppressWarnings("unchecked")
    public E getItem() {
        return (E) getSelectedItem();
    }

    public void setSelectedItemTyped(E item) {
        setSelectedItem(item);
    }

    /** The list popup of the combo box's look and feel, or null when it has none. */
    public ComboPopup getPopup() {
        Object popup = getUI() == null ? null : getUI().getAccessibleChild(this, 0);
        return popup instanceof ComboPopup ? (ComboPopup) popup : null;
    }

    /** IntelliJ picks between its own and the Swing popup; here it is always Swing's. */
    public void setSwingPopup(boolean swingPopup) {
    }
}
