/*
 * Listener that, when extension construction is reported, has the navigator set up its entity
 * navigator actions in the layout captured when this listener was created.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.backend.plugin.ExtensionConstructionListener;
import com.vaadin.ui.VerticalLayout;
import com.telsaria.studio.ui.ed.DataModelNavigatorContent;

class ExtensionInitListener implements ExtensionConstructionListener {
    final VerticalLayout layout;
    final DataModelNavigatorContent navigator;

    ExtensionInitListener(DataModelNavigatorContent navigator, VerticalLayout layout) {
        this.navigator = navigator;
        this.layout = layout;
    }

    @Override
    public void extensionConstructed() {
        navigator.initEntityNavigatorActions(layout);
    }
}
