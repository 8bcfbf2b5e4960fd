/*
 * Exposes the template of an HtmlBox as a string property, reading and writing it straight through
 * the component's getter and setter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.HtmlBox;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.vaadin.ui.Component;

public class TemplateComponentProperty extends ComponentProperty {

    public TemplateComponentProperty() {
        super("template", Type.STRING, null, HtmlBox.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof HtmlBox) {
            HtmlBox htmlBox = (HtmlBox) component;
            return htmlBox.getTemplate();
        }
        // Any component other than HtmlBox reports no value.
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // Non-HtmlBox components and non-String values, null included, are ignored without error.
        if (component instanceof HtmlBox && value instanceof String) {
            ((HtmlBox) component).setTemplate((String) value);
        }
    }
}
