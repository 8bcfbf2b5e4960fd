/*
 * Defines the "onComponentValueChanged" property of value-changed load triggers. It suggests the
 * component ids that ComponentPropertyHelper.getHasValueComponentsIds finds, and allows any typed
 * value.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ComponentValueChangedLoadTrigger;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;

public class OnComponentValueChangedProperty extends StringComponentProperty {
    public OnComponentValueChangedProperty() {
        super("onComponentValueChanged", null, ComponentValueChangedLoadTrigger.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        // The helper's result is returned as is, so no blank entry is added here.
        return ComponentPropertyHelper.getHasValueComponentsIds(component);
    }
}
