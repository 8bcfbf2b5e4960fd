/*
 * When the owner's module selection changes, recomputes the package field value with
 * generatePackage(false), then points the package field at the newly selected module so both
 * fields agree.
 */
package com.telsaria.studio.ui.sd.template;

import com.telsaria.studio.common.model.Module;
import com.vaadin.data.Property;

class ModuleChangeListener implements Property.ValueChangeListener {

    final ScreenTemplatePropertiesLayout owner;

    ModuleChangeListener(ScreenTemplatePropertiesLayout view) {
        this.owner = view;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        owner.packageNameField.setValue(
                owner.generatePackage(false));
        owner.packageNameField.setModule((Module) owner.moduleField.getValue());
    }

}
