/*
 * Marks the namespace as set by the user. A value change seen while autoModification is zero
 * clears namespaceModificationNeeded, so project name edits stop rewriting the namespace field.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class NamespaceChangeListener implements ValueChangeListener {
    final NewProjectWindow window;

    NamespaceChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        if (window.autoModification == 0)
            window.namespaceModificationNeeded = false;
    }
}
