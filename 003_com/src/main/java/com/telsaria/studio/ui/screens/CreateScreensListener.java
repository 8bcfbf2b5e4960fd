/*
 * Keeps the standard-screens panel's fields in step with a checkbox: on each change of the watched
 * property, its Boolean value is passed to the panel as the enabled flag.
 */
package com.telsaria.studio.ui.screens;

import com.telsaria.studio.ui.dbfirst.screens.StandardScreensPanel;
import com.vaadin.data.Property;

class CreateScreensListener implements Property.ValueChangeListener {
    final StandardScreensPanel panel;

    CreateScreensListener(StandardScreensPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        Boolean value = (Boolean) event.getProperty().getValue();
        panel.setFieldsEnabled(value);
    }
}
