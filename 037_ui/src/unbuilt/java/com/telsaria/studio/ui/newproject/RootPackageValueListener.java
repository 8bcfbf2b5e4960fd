package com.telsaria.studio.ui.newproject;

import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class RootPackageValueListener implements ValueChangeListener {

    final NewProjectWindow window;

    RootPackageValueListener(NewProjectWindow w) {
        this.window = w;
    }

    @Override
    public void valueChange(ValueChangeEvent valueChangeEvent) {
        // A hand edit of the root package stops later name changes from overwriting it.
        if (window.updatingDepth == 0)
        window.rootPackageFollowsName = false;
    }
}
