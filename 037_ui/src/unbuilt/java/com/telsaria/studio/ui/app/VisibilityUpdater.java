package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.event.UserProfile;

/**
 * Shows or hides toolbar buttons and menu items from the current settings. Only the features
 * enabled in the given profile are considered. A disabled feature leaves its components as they
 * were, not hidden. The IDE features update both their button and their menu item.
 */
class VisibilityUpdater implements Runnable {
    final UserProfile profile;
    final ServerController app;

    VisibilityUpdater(final ServerController app, final UserProfile profile) {
        this.app = app;
        this.profile = profile;
    }

    @Override
    public void run() {
        if (this.profile.getFeatures().isEnabled("desktopClient")) {
            this.app.desktopButton.setVisible(this.app.settings.isDesktopClient());
        }
        if (this.profile.getFeatures().isEnabled("ideIdea")) {
            this.app.ideaButton.setVisible(this.app.settings.isIdeIdea());
            this.app.ideaMenuItem.setVisible(this.app.settings.isIdeIdea());
        }
        if (this.profile.getFeatures().isEnabled("ideEclipse")) {
            this.app.eclipseButton.setVisible(this.app.settings.isIdeEclipse());
            this.app.eclipseMenuItem.setVisible(this.app.settings.isIdeEclipse());
        }
        // Either feature is enough to update the jelastic button; its visibility comes from
        // isJelastic(), not from settings.
        if ((this.profile.getFeatures().isEnabled("jelastic")) || (this.profile.getFeatures().isEnabled("mainDbProperties"))) {
            this.app.jelasticButton.setVisible(this.app.isJelastic());
        }
    }
}
