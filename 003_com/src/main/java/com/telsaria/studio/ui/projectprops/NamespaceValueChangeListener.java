/*
 * Marks the namespace as user-owned. A change made while the form's autoModification counter is
 * zero stops later automatic namespace updates driven by the name.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property;

class NamespaceValueChangeListener implements Property.ValueChangeListener {

    final NewProjectWindow form;

    NamespaceValueChangeListener(NewProjectWindow form) {
        this.form = form;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (form.autoModification == 0)
            form.namespaceModificationNeeded = false;
    }

}
