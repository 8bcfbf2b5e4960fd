/*
 * Boolean "editable" property, defaulting to true, for components implementing
 * GuiComponent.Editable.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.BooleanComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditableComponentProperty extends BooleanComponentProperty {

    private static final long serialVersionUID = 3772288938923909607L;

    public EditableComponentProperty() {
        super("editable", Boolean.TRUE, GuiComponent.Editable.class);
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // The lookup needs a setter taking primitive boolean, so one taking Boolean would not
        // match. The value is parsed from its string form: "TRUE" or "true" give true, and any
        // other text gives false.
        Method setter = component.getClass().getMethod(getSetterName(), boolean.class);
        setter.invoke(component, Boolean.parseBoolean(value.toString()));
    }

}
