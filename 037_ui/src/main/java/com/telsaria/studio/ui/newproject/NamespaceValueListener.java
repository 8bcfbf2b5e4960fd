/*
 * Clears the window's namespaceModificationNeeded flag on a namespace change, but only while the
 * window's autoModification counter is zero; changes made with the counter raised leave the flag
 * unchanged.
 */
package com.telsaria.studio.ui.newproject;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

public class NamespaceValueListener implements ValueChangeListener {

    final NewProjectWindow window;

    public NamespaceValueListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void valueChange(ValueChangeEvent valueChangeEvent) {
        if (window.autoModification == 0)
        window.namespaceModificationNeeded = false;
    }
}
