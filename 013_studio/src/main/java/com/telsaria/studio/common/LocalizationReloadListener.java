/*
 * Listener whose handle call asks the held Messages object to reread messages from plugins; it
 * keeps no other state.
 */
package com.telsaria.studio.common;

import com.telsaria.studio.backend.plugin.Listener;

class LocalizationReloadListener implements Listener {

    final Messages localization;

    LocalizationReloadListener(Messages localization) {
        this.localization = localization;
    }

    @Override
    public void handle() {
        localization.readMessagesFromPlugins();
    }
}
