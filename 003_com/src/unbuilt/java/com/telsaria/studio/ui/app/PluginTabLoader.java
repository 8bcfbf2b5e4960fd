/*
 * Adds the navigator's plugin tabs each time the listened-to extension is reported as constructed.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.plugin.ExtensionListener;

class PluginTabLoader implements ExtensionListener {
    final NavigatorLayout navigator;

    PluginTabLoader(NavigatorLayout navigator) {
        this.navigator = navigator;
    }

    @Override
    public void extensionConstructed() {
        navigator.addPluginTabs();
    }
}
