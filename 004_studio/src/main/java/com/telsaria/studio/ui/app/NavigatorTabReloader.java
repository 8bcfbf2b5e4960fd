/*
 * Plugin listener that calls addTabsFromPlugins on its Navigator each time an extension reports
 * that it has been constructed.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.plugin.ExtensionConstructedListener;

class NavigatorTabReloader implements ExtensionConstructedListener {
    final Navigator view;

    NavigatorTabReloader(Navigator view) {
        this.view = view;
    }

    @Override
    public void extensionConstructed() {
        view.addTabsFromPlugins();
    }
}
