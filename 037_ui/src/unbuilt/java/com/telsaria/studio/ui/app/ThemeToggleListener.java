/*
 * Listens to the welcome view's theme switch, applies the chosen theme and stores the choice in
 * both the view's config and the studio settings.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.data.Property;

class ThemeToggleListener implements Property.ValueChangeListener {

    final WelcomeView owner;

    ThemeToggleListener(WelcomeView owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        String theme = owner.app.getTheme();
        boolean booleanValue = (Boolean) event.getProperty().getValue();
        // Checked selects "studio" and unchecked selects "studio-light". If that theme is already
        // active, the early return skips all the writes. For example, unchecking while "studio" is
        // active sets "studio-light" and stores false in the config.
        String newTheme = booleanValue ? "studio" : "studio-light";
        if (newTheme.equals(theme)) {
            return;
        }
        owner.app.setTheme(newTheme);
        owner.config.setStudioTheme(booleanValue);
        owner.config.save();
        StudioSettings.set("CUBA_PLATFORM_STUDIO_THEME", newTheme);
    }
}
