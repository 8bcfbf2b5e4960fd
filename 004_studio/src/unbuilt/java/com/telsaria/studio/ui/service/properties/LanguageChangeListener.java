/*
 * Regenerates the service sources when the user picks a language, using the package of the
 * interface field, and then passes the language to the updater.
 */
package com.telsaria.studio.ui.service.properties;

import com.telsaria.studio.common.QualifiedClassName;
import com.telsaria.studio.common.model.SourceLanguage;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;

class LanguageChangeListener implements ValueChangeListener {
    final ServicePropertiesPanel owner;

    LanguageChangeListener(ServicePropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(ValueChangeEvent event) {
        // Skips changes made by load, which raises the flag while it fills the form.
        if (owner.updating) {
            return;
        }

        SourceLanguage value = (SourceLanguage) event.getProperty().getValue();
        // An empty selection does nothing.
        if (value == null)
            return;

        QualifiedClassName interfaceQualifiedName = QualifiedClassName.parse((String) owner.interfaceField.getValue());
        owner.registry.generate(owner.model, interfaceQualifiedName.getPackageName(), value);

        owner.updater.updateLanguage(value);
    }
}
