package com.telsaria.studio.ui.newproject;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class NamespaceValueListener implements ValueChangeListener {

    final NewProjectWindow window;

    NamespaceValueListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void valueChange(ValueChangeEvent valueChangeEvent) {
        // Only a user edit, made at depth zero, breaks the link to the name. Derived updates
        // arrive at a depth above zero.
        if (window.updatingDepth == 0)
        window.namespaceFollowsName = false;
    }
}
