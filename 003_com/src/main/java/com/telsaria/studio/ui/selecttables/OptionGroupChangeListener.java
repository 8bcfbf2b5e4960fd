/*
 * Handles changes in the popup field's option group: it checks the "enabled" box when exactly four
 * options are selected and clears it for any other count, then fires the owner's value change and
 * sets the popup caption to the resolved value joined by commas.
 */
package com.telsaria.studio.ui.selecttables;

import com.google.common.base.Joiner;
import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeListener;

import java.util.Collection;

class OptionGroupChangeListener implements ValueChangeListener {

    final MultiSelectPopupField owner;

    OptionGroupChangeListener(MultiSelectPopupField owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Ignores the option updates that CheckBoxChangeListener makes, so those updates do not
        // reset the box.
        if (owner.updatingFromCheckBox)
            return;

        owner.updatingFromOptions = true;
        try {
            Collection value = (Collection) event.getProperty().getValue();
            if (value.size() == 4)
                owner.enabledBox.setValue(true);
            else
                owner.enabledBox.setValue(false);

            owner.fireValueChange(true);
            owner.popup.setCaption(Joiner.on(",").join(owner.resolveValue()));
        }
        finally {
            owner.updatingFromOptions = false;
        }
    }
}
