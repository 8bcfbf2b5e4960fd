/*
 * Wraps a ComboBox in a combo-with-button component whose button shows the edit icon, and forwards
 * selection, item and listener calls to that inner combo so callers can use typed items without
 * going through getComboBox. The button's action is not set here.
 */
package com.telsaria.studio.intellij.action.creation.template.front;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.ComboboxWithBrowseButton;

import java.awt.event.ItemListener;

public class ComboWithEditField<T> extends ComboboxWithBrowseButton {
    public ComboWithEditField() {
        super(new ComboBox<>());
        setButtonIcon(AllIcons.Actions.Edit);
    }

    @Override
    public ComboBox<T> getComboBox() {
        // The unchecked cast relies on the constructor having passed a ComboBox to the superclass.
        return (ComboBox<T>) super.getComboBox();
    }

    public Object getSelectedItem(){
        return getComboBox().getSelectedItem();
    }
    public void setSelectedItem(Object object){
        getComboBox().setSelectedItem(object);
    }
    public void addItem(T object) {
        getComboBox().addItem(object);

    }

    public void insertItemAt(T object, int i) {
        getComboBox().insertItemAt(object, i);
    }

    public void removeItem(T object) {
        getComboBox().removeItem(object);
    }

    public void removeItemAt(int i) {
        getComboBox().removeItemAt(i);
    }

    public void removeAllItems() {
        getComboBox().removeAllItems();
    }

    public void addItemListener(ItemListener itemListener) {
        getComboBox().addItemListener(itemListener);
    }
}
