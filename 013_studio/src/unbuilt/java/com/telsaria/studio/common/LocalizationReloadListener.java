package com.telsaria.studio.common;

import com.telsaria.studio.backend.plugin.Listener;

/**
 * Merges plugin message bundles into the manager whenever the "localization" event fires.
 */
class LocalizationReloadListener implements Listener {

    final LocalizationManager localization;

    LocalizationReloadListener(LocalizationManager localization) {
        this.localization = localization;
    }

    @Override
    public void handle() {
        localization.reloadPluginMessages();
    }
}
