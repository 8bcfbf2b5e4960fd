/*
 * When the overwrite setting changes, runs the view name validators again, because the name check
 * depends on overwrite. A failure shows its message and moves focus to the name field.
 */
package com.telsaria.studio.ui.ed.view;

import com.vaadin.data.Property;
import com.vaadin.data.Validator;

class OverwriteChangeListener implements Property.ValueChangeListener {
    final ViewPropertiesPanel panel;

    OverwriteChangeListener(ViewPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        try {
            panel.viewName.validate();
        } catch (Validator.InvalidValueException ex) {
            panel.app.showError(ex.getMessage());
            panel.viewName.focus();
        }
        // Runs whether or not validation failed, so the name field is repainted with its new
        // validation state.
        panel.viewName.markAsDirtyRecursive();
    }
}
