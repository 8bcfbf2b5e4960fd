/*
 * Marks the root package as hand-edited by clearing deriveRootPackage when it changes while
 * updateDepth is zero; changes made during programmatic updates are ignored.
 */
package com.telsaria.studio.ui.project;

import com.vaadin.data.Property;

class RootPackageChangeListener implements Property.ValueChangeListener {

    final NewProjectWindow window;

    RootPackageChangeListener(NewProjectWindow window) {
        this.window = window;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (window.updateDepth == 0) {
            window.deriveRootPackage = false;
        }
    }
}
