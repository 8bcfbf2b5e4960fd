package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.settings.SettingScope;

import java.util.Map;

/**
 * Close handler for the outdated-scheme dialog. Action 0 stops the project, 1 saves and 2 cancels.
 * Afterwards, whatever the action, the "do not show" choice from the dialog's settings map is
 * checked, and if set the warning is switched off globally.
 */
class SchemeOutdatedDialogListener implements CloseCallback {
    final Map settings;
    final ServerController app;

    SchemeOutdatedDialogListener(final ServerController app, final Map settings) {
        this.app = app;
        this.settings = settings;
    }

    @Override
    public void onClose(int closeAction) {
        switch (closeAction) {
            case 0:
                app.projectManager.stop();
                break;
            case 1:
                app.save();
                break;
            case 2:
                app.cancel();
                break;
        }
        // The map is keyed by the localized label text and must hold a Boolean there; a missing
        // entry unboxes null and throws. A true value stores "false" for showInfoOutdatedScheme
        // and saves the settings.
        if ((Boolean) this.settings.get(app.messages.getMessage("ToolsPanel.dbOutdated.doNotShow"))) {
            app.settings.set("showInfoOutdatedScheme", "false", SettingScope.GLOBAL);
            app.settingsStore.save(app.settings);
        }
    }
}
