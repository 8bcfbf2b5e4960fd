package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.backend.plugin.ExtensionListener;
import com.vaadin.ui.VerticalLayout;

/**
 * Callback that hands its layout back to the owning navigator content once an extension has been
 * constructed.
 */
class PanelExtensionListener implements ExtensionListener {

    final VerticalLayout layout;
    final DataModelNavigatorContent owner;

    PanelExtensionListener(DataModelNavigatorContent owner, VerticalLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    public void extensionConstructed() {
        DataModelNavigatorContent.access$2500(owner, layout);
    }
}
