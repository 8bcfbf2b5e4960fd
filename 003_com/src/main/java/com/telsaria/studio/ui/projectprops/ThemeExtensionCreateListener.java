/*
 * Handles the Create button of the theme extension window. It reads the chosen theme from the
 * combo box and asks the window's navigator to create the extension.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;

class ThemeExtensionCreateListener implements Button.ClickListener {
    final ProjectNavigatorContent owner;
    final ComboBox themeBox;
    final ThemeExtensionWindow window;

    ThemeExtensionCreateListener(ThemeExtensionWindow window, ProjectNavigatorContent owner, ComboBox themeBox) {
        this.window = window;
        this.owner = owner;
        this.themeBox = themeBox;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // With no selection it shows an error and leaves the window open, so the user can choose a
        // theme.
        if (this.themeBox.getValue() != null) {
            String theme = (String)this.themeBox.getValue();
            this.window.owner.createThemeExtension(theme);
            // The window closes only after createThemeExtension has returned.
            this.window.close();
        } else {
            this.window.owner.app.showError("Select a theme");
        }

    }
}
