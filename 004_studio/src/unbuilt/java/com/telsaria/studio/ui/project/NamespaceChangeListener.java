/*
 * Marks the namespace as hand-edited by clearing deriveNamespace when it changes while updateDepth
 * is zero; changes made during programmatic updates are ignored.
 */
package com.telsaria.studio.ui.project;

import com.vaadin.data.Property;

class NamespaceChangeListener implements Property.ValueChangeListener {

    final NewProjectWindow window;

    NamespaceChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (window.updateDepth == 0) {
            window.deriveNamespace = false;
        }
    }
}
