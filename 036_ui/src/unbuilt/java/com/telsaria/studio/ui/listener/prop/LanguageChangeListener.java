/*
 * Reacts to the user changing the language option group. Changes made during load and a cleared
 * selection are ignored. Otherwise the updater switches the bound listener to the new language,
 * using the package field's current value, and then the service is pointed at the same language.
 */
package com.telsaria.studio.ui.listener.prop;

import com.telsaria.studio.common.model.ControllerLanguage;
import com.vaadin.data.Property;

class LanguageChangeListener implements Property.ValueChangeListener {

    final EntityListenerPropertiesPanel panel;

    LanguageChangeListener(EntityListenerPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.updating) return;

        ControllerLanguage lang = (ControllerLanguage) event.getProperty().getValue();
        if (lang == null) return;
        String newPackage = (String) panel.form.getField("packageName").getValue();
        // The updater runs before the service language changes.
        panel.entityUpdater.changeLanguage(panel.entityListener, newPackage, lang);
        panel.service.setLanguage(lang);
    }
}
