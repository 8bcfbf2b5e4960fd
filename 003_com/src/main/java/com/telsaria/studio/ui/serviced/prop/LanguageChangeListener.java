/*
 * Reacts to a new language choice on the owning properties panel. It ignores the change while the
 * owner's activating flag is set or the value is null. Otherwise it refreshes the service source
 * in the interface's package and switches both parser source types to that language.
 */
package com.telsaria.studio.ui.serviced.prop;

import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.model.SourceType;
import com.vaadin.data.Property;

class LanguageChangeListener implements Property.ValueChangeListener {
    final ServicePropertiesPanel owner;

    LanguageChangeListener(ServicePropertiesPanel panel) {
        this.owner = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (owner.activating) {
            return;
        }

        SourceType language = (SourceType) event.getProperty().getValue();
        if (language == null) {
            return;
        }

        // Only the package of the interface class entered on the panel is passed on to the
        // refresh.
        ClassName interfaceClass = ClassName.from(owner.interfaceReferenceField.getValue());
        owner.serviceLoader.refreshSource(owner.service, interfaceClass.getPackage(), language);

        owner.serviceParser.setSourceType(language);
        owner.serviceParser.setBeanSourceType(language);
    }
}
