/*
 * Exposes an HTML box's template string as a property by calling the box's getTemplate and
 * setTemplate directly. Components that are not HtmlBox read as null and are left alone on write.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

public class TemplateComponentProperty extends ComponentProperty {

    public TemplateComponentProperty() {
        super("template", Type.STRING, null, HtmlBox.class);
    }

    @Override
    public Object getValue(Component component) {
        return component instanceof HtmlBox ? ((HtmlBox) component).getTemplate() : null;
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Values that are not strings, including null, are ignored, so this path cannot set the
        // template to null.
        if (component instanceof HtmlBox && value instanceof String) {
            ((HtmlBox) component).setTemplate((String) value);
        }
    }
}
