package com.telsaria.studio.ui.app;

import com.telsaria.studio.ui.dialogs.PathPickerWindow;
import com.vaadin.ui.Button;

import org.apache.commons.lang.StringUtils;

/**
 * Writes the picked path into the Gradle path field. A blank selection leaves the current value
 * unchanged, so this listener never clears the field.
 */
class GradlePathPickListener implements Button.ClickListener {
    final PathPickerWindow dialog;
    final GradlePathAction gradlePathAction;
    GradlePathPickListener(GradlePathAction gradlePathAction, PathPickerWindow dialog) {
        this.gradlePathAction = gradlePathAction;
        this.dialog = dialog;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String gradlePath = dialog.getSelectedPath();
        if (StringUtils.isNotBlank(gradlePath)) {
            gradlePathAction.settingsLayout.gradlePathField.setValue(gradlePath);
        }
    }
}
