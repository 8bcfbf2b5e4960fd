/*
 * After an access check, makes sure both the havana and halo theme extensions exist, using either
 * a modal window or downloadAndApplyThemesFromGit.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.vaadin.ui.Button;

class NewProjectClickListener implements Button.ClickListener {
    final ProjectNavigatorContent window;

    NewProjectClickListener(ProjectNavigatorContent window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (!window.permissions.checkAccess(true)) {
            return;
        }
        boolean isHavana = window.themeExtensions.exists("havana");
        boolean isHalo = window.themeExtensions.exists("halo");
        // If neither is present, the window from createHistoryView opens; if only one is missing,
        // that one is fetched; if both are present, nothing happens.
        if (!isHavana && !isHalo) {
            CreateThemeExtensionWindow window1 = window.createHistoryView();
            window1.setModal(true);
            // It is set modal before it is added, so it blocks the screen from the moment it
            // shows.
            window.app.addWindow(window1);
        } else if (!isHavana) {
            window.downloadAndApplyThemesFromGit("havana");
        } else if (!isHalo) {
            window.downloadAndApplyThemesFromGit("halo");
        }
    }
}
