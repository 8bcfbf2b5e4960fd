/*
 * Handles a choice of source language for the screen controller. The screen loader converts the
 * current controller class to that language, the screen stores the returned class name, and the
 * controller parser is set up again. Choices made during panel activation, and null choices, are
 * ignored.
 */
package com.telsaria.studio.ui.sd.prop;

import com.telsaria.studio.common.model.SourceType;
import com.vaadin.data.Property;

import java.util.Collections;

class ControllerSelectListener implements Property.ValueChangeListener {
    final ScreenPropertiesPanel panel;

    ControllerSelectListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.activating) return;
        // The value is cast directly, so the field must hold SourceType items.
        SourceType selectedLanguage = (SourceType) event.getProperty().getValue();
        if (selectedLanguage == null) return;
        SourceType language = selectedLanguage;

        String className = panel.controllerField.getValue();
        // The controller class name is converted to the chosen language. It is stored on the
        // screen before initControllerParser runs.
        String newClassName = panel.screenLoader.createNewController(className, false, language, Collections.emptyMap());
        panel.screen.setController(newClassName);
        panel.initControllerParser();
    }
}
