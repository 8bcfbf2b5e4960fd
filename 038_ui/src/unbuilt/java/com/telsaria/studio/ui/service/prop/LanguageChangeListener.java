/*
 * Reacts to a language picked in the owning properties panel: it moves the service to that
 * language within the chosen interface's package, then points the generator's interface and bean
 * output at it.
 */
package com.telsaria.studio.ui.service.prop;

import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.model.Language;
import com.vaadin.data.Property;

class LanguageChangeListener implements Property.ValueChangeListener {

    final ServicePropertiesPanel owner;

    LanguageChangeListener(ServicePropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent e) {
        // Ignores changes raised while load fills the panel.
        if (owner.updating)
            return;
        Language l = (Language) e.getProperty().getValue();
        if (l == null) return;
        QualifiedName qName = QualifiedName.parse(owner.interfacePicker.getValue());
        owner.synchronizer.changeLanguage(owner.service, qName.getPackageName(), l);

        owner.generator.setInterfaceLanguage(l);
        owner.generator.setBeanLanguage(l);
    }
}
