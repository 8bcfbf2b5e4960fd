package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.plugin.PluginLoadListener;

/**
 * Registered under "navigatorTab". Each plugin load notification adds the plugin tabs to the view.
 */
class NavigatorTabReloader implements PluginLoadListener {
    final NavigatorView view;

    NavigatorTabReloader(NavigatorView view) {
        this.view = view;
    }

    @Override
    public void onPluginsLoaded() {
        view.loadPluginTabs();
    }
}
