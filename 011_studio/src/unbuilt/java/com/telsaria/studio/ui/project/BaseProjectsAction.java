/*
 * Opens the base-projects window when its action fires. It passes the window the panel's app,
 * locales field, base-project map and locale-select check box, so the window works on those same
 * panel objects.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectPropertiesPanel;
import com.telsaria.studio.ui.common.ActionHandler;
import com.vaadin.ui.Button;

class BaseProjectsAction implements ActionHandler {
    final ProjectPropertiesPanel panel;

    BaseProjectsAction(ProjectPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String optionName) {
        BaseProjectsWindow baseProjWindow = new BaseProjectsWindow(
                panel.app,
                panel.localesField,
                panel.baseProjectsByName,
                panel.localeSelectCheckBox);

        panel.app.showWindow(baseProjWindow);
    }
}
