package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;
import com.telsaria.studio.ui.pm.MainProjectPropertiesPanel;

/**
 * Opens the locales editor on the panel's locales field, base messages and locale-select check
 * box. actionId is ignored.
 */
class OpenLocalesWindowAction implements LocalizableTextField.Action {

    final MainProjectPropertiesPanel panel;

    OpenLocalesWindowAction(MainProjectPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String actionId) {
        LocalesEditorWindow w = new LocalesEditorWindow(panel.app, panel.localesField, panel.baseProjects,
                panel.localeSelectCheck);
        panel.app.showWindow(w);
    }
}
