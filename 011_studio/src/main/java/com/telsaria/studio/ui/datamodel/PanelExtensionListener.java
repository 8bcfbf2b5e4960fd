/*
 * Callback that runs once a plugin extension reports it has been constructed. It asks the
 * navigator content to add plugin-provided actions into the vertical layout captured at
 * construction.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.DataModelNavigatorContent;
import com.telsaria.studio.backend.plugin.ExtensionConstructedListener;
import com.vaadin.ui.VerticalLayout;

public class PanelExtensionListener implements ExtensionConstructedListener {

    final VerticalLayout layout;
    final DataModelNavigatorContent owner;

    public PanelExtensionListener(DataModelNavigatorContent owner, VerticalLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    public void extensionConstructed() {
        owner.addActionsFromPlugins(layout);
    }
}
