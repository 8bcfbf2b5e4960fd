/*
 * Reacts to a change in the reference field by parsing its value as a class name. The simple name
 * goes into the controller field and the package into the message pack field. Nothing happens
 * while the panel is activating or when the reference is null or empty.
 */
package com.telsaria.studio.ui.sd.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.ui.common.vaadin.ComponentHelper;
import com.vaadin.data.Property;

import org.apache.commons.lang.StringUtils;

class ComponentChangeListener implements Property.ValueChangeListener{
    final ScreenPropertiesPanel panel;

    ComponentChangeListener(ScreenPropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        if (panel.activating) return;

        String componentName = panel.referenceField.getValue();
        if (Strings.isNullOrEmpty(componentName)) return;

        ClassName className = ClassName.from(componentName);

        if (panel.isControllerEditable()) {
            panel.controllerField.setValue(className.getSimple());
        }

        // Overwrites the message pack only when it already holds non-blank text without the
        // "inherited" style, so empty or inherited values stay untouched.
        if (StringUtils.isNotBlank(panel.messagePackField.getValue()) && !ComponentHelper.containsStyleName(panel.messagePackField, "inherited")) {
            panel.messagePackField.setValue(className.getPackage());
        }
    }
}
