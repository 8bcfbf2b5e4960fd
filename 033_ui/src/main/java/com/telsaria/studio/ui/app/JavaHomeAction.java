/*
 * Picker-field action that opens a workspace folder browser for choosing the Java home folder.
 * Each click creates a new browser window from the settings layout's msg, app and config, and
 * shows it through app. It also attaches a JavaHomePickListener, which writes the picked folder
 * into javaHomeField.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

class JavaHomeAction extends AbstractPickerField.Action {

    final SettingsLayout settingsLayout;

    JavaHomeAction(SettingsLayout settingsLayout,String id) {
        super(id);
        this.settingsLayout = settingsLayout;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField source) {
        WorkspaceBrowseWindow javaHomePicker = new WorkspaceBrowseWindow(
                settingsLayout.msg,
                settingsLayout.app,
                settingsLayout.config);
        javaHomePicker.setTreeChangeListener(new WorkspaceBrowseWindow.DefaultTreeChangeListener(javaHomePicker, "<none>"));

        settingsLayout.app.showWindow(javaHomePicker);

        javaHomePicker.addOkClickListener(new JavaHomePickListener(this, javaHomePicker));
    }

}
