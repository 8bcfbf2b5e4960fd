package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.dialogs.NoneOption;
import com.telsaria.studio.ui.dialogs.PathPickerWindow;
import com.vaadin.ui.Button;

class GradlePathAction extends AbstractPickerField.Action {

    final SettingsLayout settingsLayout;

    GradlePathAction(SettingsLayout settingsLayout,String id) {
        super(id);
        this.settingsLayout = settingsLayout;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        PathPickerWindow gradlePathPicker = new PathPickerWindow(
                settingsLayout.messages,
                settingsLayout.app,
                settingsLayout.settings);
        gradlePathPicker.setNoneOption(new NoneOption(gradlePathPicker, "<none>"));

        settingsLayout.app.showWindow(gradlePathPicker);

        // Registered after the window is shown; the listener reads the path only when a selection
        // is made.
        gradlePathPicker.setSelectionListener(new GradlePathPickListener(this, gradlePathPicker));
    }
}
