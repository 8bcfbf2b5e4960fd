/*
 * Bridges the extension registry to NavigatorPanel: once navigatorTab extensions are constructed,
 * it makes the panel load its plugin tabs.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.plugin.ExtensionConstructedListener;

class NavigatorTabsLoader implements ExtensionConstructedListener {

    final NavigatorPanel navigator;

    NavigatorTabsLoader(NavigatorPanel navigator) {
        this.navigator = navigator;
    }

    @Override
    public void extensionConstructed() {
        navigator.loadPluginTabs();
    }

}
