/*
 * Handles the OK button of CreateThemeExtensionWindow. It reads the combo box selection and, if
 * there is one, asks the window's owner to create a theme extension for it and then closes the
 * window.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;

class CreateThemeClickListener
    implements Button.ClickListener {
    final CreateThemeExtensionWindow dialog;
    final ProjectNavigatorContent owner;
    final ComboBox box;

    public void buttonClick(Button.ClickEvent event) {
        if (box.getValue() != null) {
            String theme = (String) box.getValue();
            dialog.owner.createThemeExtension(theme);
            dialog.close();
        } else {
            dialog.owner.app.showNotification("Select a theme");
        }
    }

    CreateThemeClickListener(CreateThemeExtensionWindow dialog, ProjectNavigatorContent owner, ComboBox box) {
        this.dialog = dialog;
        this.owner = owner;
        this.box = box;
    }
}
