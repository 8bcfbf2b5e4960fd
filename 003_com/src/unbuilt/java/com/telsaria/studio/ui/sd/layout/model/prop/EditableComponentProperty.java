/*
 * Maps the "editable" flag, defaulting to true, onto components implementing Editable.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent.Editable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.vaadin.ui.Component;

import lombok.SneakyThrows;

public class EditableComponentProperty extends BooleanComponentProperty {
    private static final long serialVersionUID = 3772288938923909607L;

    public EditableComponentProperty() {
        super("editable", true, Editable.class);
    }

    /**
     * Calls the setter reflectively with a primitive boolean parsed from the value's text, so only
     * "true" in any letter case gives true. The value must be non-null, since toString is called
     * on it.
     */
    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        component.getClass().getMethod(getSetterName(), boolean.class)
                .invoke(component, Boolean.parseBoolean(value.toString()));
    }
}
