/*
 * Localizable-text-field action that opens a LocalesEditor window over the panel's application,
 * giving it the panel's locales field, data formats and locale-select visibility field.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.common.LocalizableTextField;
import com.vaadin.ui.Button;
import com.telsaria.studio.ui.pm.LocalesEditor;
import com.telsaria.studio.ui.pm.MainProjectPropertiesPanel;

public class OpenLocalesWindowAction implements LocalizableTextField.Action {

    final MainProjectPropertiesPanel panel;

    public OpenLocalesWindowAction(MainProjectPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(Button.ClickEvent event, String actionId) {
        // Each click builds a new editor window; event and actionId are ignored.
        panel.app.showWindow(new LocalesEditor(panel.app, panel.localesField, panel.dataFormats,
                panel.localeSelectVisibleField));
    }
}
