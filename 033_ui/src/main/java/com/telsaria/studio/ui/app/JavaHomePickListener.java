/*
 * OK-button listener for the Java home browser that copies the selected folder into the settings
 * layout's javaHomeField.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.pm.WorkspaceBrowseWindow;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

class JavaHomePickListener implements Button.ClickListener {
    final WorkspaceBrowseWindow javaHomePicker;
    final JavaHomeAction javaHomeAction;
    JavaHomePickListener(JavaHomeAction javaHomeAction, WorkspaceBrowseWindow javaHomePicker) {
        this.javaHomeAction = javaHomeAction;
        this.javaHomePicker = javaHomePicker;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String javaHome = javaHomePicker.getSelectedFolder();
        // Null or whitespace-only selections are ignored and the field keeps its value. Whether
        // the path is usable is checked later, when the settings are saved.
        if (StringUtils.isNotBlank(javaHome)) {
            javaHomeAction.settingsLayout.javaHomeField.setValue(javaHome);
        }
    }
}
