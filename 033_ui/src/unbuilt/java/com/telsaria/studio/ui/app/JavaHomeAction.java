package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.dialogs.NoneOption;
import com.telsaria.studio.ui.dialogs.PathPickerWindow;
import com.vaadin.ui.Button;

class JavaHomeAction extends AbstractPickerField.Action {

    final SettingsLayout settingsLayout;

    JavaHomeAction(SettingsLayout settingsLayout,String id) {
        super(id);
        this.settingsLayout = settingsLayout;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        PathPickerWindow javaHomePicker = new PathPickerWindow(
                settingsLayout.messages,
                settingsLayout.app,
                settingsLayout.settings);
        javaHomePicker.setNoneOption(new NoneOption(javaHomePicker, "<none>"));

        settingsLayout.app.showWindow(javaHomePicker);

        // Registered after the window is shown; the listener reads the path only when a selection
        // is made.
        javaHomePicker.setSelectionListener(new JavaHomePickListener(this, javaHomePicker));
    }

}
