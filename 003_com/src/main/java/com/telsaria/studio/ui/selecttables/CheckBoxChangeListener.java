/*
 * Handles the popup field's "enabled" checkbox: checking it adds every id in the owner's
 * selectedItems to the option group's selection, and unchecking replaces that selection with an
 * empty set. In both cases it then fires the owner's value change and sets the popup caption to
 * the resolved value joined by commas.
 */
package com.telsaria.studio.ui.selecttables;

import com.google.common.base.Joiner;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;

import java.util.HashSet;

class CheckBoxChangeListener implements ValueChangeListener {
    final MultiSelectPopupField owner;

    CheckBoxChangeListener(MultiSelectPopupField owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Returns at once while OptionGroupChangeListener is the one setting the box.
        if (owner.updatingFromOptions)
            return;

        owner.updatingFromCheckBox = true;
        try {
            boolean checked = (Boolean) event.getProperty().getValue();
            if (checked) {
                for (Object id : owner.selectedItems) {
                    owner.options.select(id);
                }
            } else {
                owner.options.setValue(new HashSet<>());
            }

            owner.fireValueChange(true);
            owner.popup.setCaption(Joiner.on(",").join(owner.resolveValue()));
        }
        finally {
            owner.updatingFromCheckBox = false;
        }
    }
}
