package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPanel;
import com.telsaria.studio.common.model.DataModuleDependencies;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.vaadin.ui.Button;

import org.vaadin.hene.popupbutton.PopupButton;

class InsertMessageClickListener implements Button.ClickListener {

    private final PopupButton popupButton;
    private String message;
    final ProjectPropertiesPanel panel;

    public InsertMessageClickListener(ProjectPropertiesPanel panel,
                                      PopupButton popupButton,
                                      String message) {
        this.panel = panel;
        this.popupButton = popupButton;
        this.message = message;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        // Locales are copied from the panel first so the window searches and displays the
        // currently configured languages.
        panel.window.setLocales(panel.localesField.getLocales());
        if  (panel.window.selectMessage(panel.project.getModule(DataModuleDependencies.class), "msg://" + message)) {
            panel.app.showWindow(panel.window);
        } else if (panel.window.selectMessage(panel.project.getModule(ApplicationMenu.class), "msg://" + message)) {
            panel.app.showWindow(panel.window);
        }

        popupButton.setPopupVisible(false);
    }
}
