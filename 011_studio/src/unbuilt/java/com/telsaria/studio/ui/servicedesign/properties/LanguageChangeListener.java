/*
 * Reacts to the language option in the properties panel. Unless the panel is loading a service, it
 * converts the sources to the chosen language, using the package of the interface name currently
 * typed, and switches the source manager to that language.
 */
package com.telsaria.studio.ui.servicedesign.properties;

import com.telsaria.studio.ui.serviced.prop.ServicePropertiesPanel;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.vaadin.data.Property;

class LanguageChangeListener implements Property.ValueChangeListener {
    final ServicePropertiesPanel panel;

    LanguageChangeListener(ServicePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.suppressListeners) return;

        ScriptLanguage value = (ScriptLanguage) event.getProperty().getValue();
        if (value == null) return;

        ClassFileName className = ClassFileName.parse(panel.interfaceField.getValue());
        panel.sourceUpdater.changeLanguage(panel.service, className.getPackageName(), value);
        panel.fileManager.setLanguage(value);
    }
}
