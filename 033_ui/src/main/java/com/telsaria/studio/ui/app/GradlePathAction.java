/*
 * Picker-field action that opens a workspace folder browser so the user can choose a Gradle
 * installation folder. Each click builds a new browser window from the settings layout's msg, app
 * and config, and shows it. It then registers a GradlePathPickListener that copies the chosen
 * folder into gradlePathField.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

class GradlePathAction extends AbstractPickerField.Action {

    final SettingsLayout settingsLayout;

    GradlePathAction(SettingsLayout settingsLayout,String id) {
        super(id);
        this.settingsLayout = settingsLayout;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        WorkspaceBrowseWindow gradlePathPicker = new WorkspaceBrowseWindow(
                settingsLayout.msg,
                settingsLayout.app,
                settingsLayout.config);
        gradlePathPicker.setTreeChangeListener(new WorkspaceBrowseWindow.DefaultTreeChangeListener(gradlePathPicker, "<none>"));

        settingsLayout.app.showWindow(gradlePathPicker);

        gradlePathPicker.addOkClickListener(new GradlePathPickListener(this, gradlePathPicker));
    }
}
