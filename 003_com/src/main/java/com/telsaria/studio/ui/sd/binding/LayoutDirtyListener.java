/*
 * Marks the owning editor's form layout dirty on every watched property change, so Vaadin repaints
 * it.
 */
package com.telsaria.studio.ui.sd.binding;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class LayoutDirtyListener implements PropertyChangeHandler {
    final DatasourceEditor owner;

    LayoutDirtyListener(DatasourceEditor owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChange(Property property) {
        owner.form.getLayout().markAsDirty();
    }
}
