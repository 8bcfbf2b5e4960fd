/*
 * Plugin reload listener that, each time reload is called, has the navigator add the plugin
 * actions to the layout it was given at construction.
 */
package com.telsaria.studio.ui.designer;

import com.telsaria.studio.backend.plugin.PluginReloadListener;
import com.vaadin.ui.VerticalLayout;

class ReloadCallback implements PluginReloadListener {
    final VerticalLayout layout;
    final EntitiesNavigatorContent designer;

    ReloadCallback(EntitiesNavigatorContent designer, VerticalLayout layout) {
        this.designer = designer;
        this.layout = layout;
    }

    @Override
    public void reload() {
        designer.addPluginActions(layout);
    }
}
