/*
 * Switches the app between the "studio" and "studio-light" themes when the theme checkbox changes,
 * then stores the choice in user settings and, outside offline mode, in a theme cookie.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.data.Property;

    class ThemeChangeListener implements Property.ValueChangeListener {

        final WelcomeView owner;

        ThemeChangeListener(WelcomeView owner) {
            this.owner = owner;
        }

        @Override
        public void valueChange(Property.ValueChangeEvent event) {
            String theme = owner.app.getTheme();
            // The cast value is unboxed on the next line, so a null checkbox value would throw
            // there.
            Boolean value = (Boolean) event.getProperty().getValue();
            String newTheme = value ? "studio" : "studio-light";
            // An unchanged theme returns early, so settings are not saved and the cookie is not
            // rewritten.
            if (newTheme.equals(theme)) {
                return;
            }
            owner.app.setTheme(newTheme);

            owner.userSettings.setDarkTheme(value);
            owner.userSettings.save();

            if (!owner.userSettings.isOfflineMode()) {
                CookieUtils.setCookie("CUBA_PLATFORM_STUDIO_THEME", newTheme);
            }
        }
    }
