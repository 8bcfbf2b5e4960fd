/*
 * Keeps the window's per-component list of checked attributes in step with one check box, bound to
 * one window, one component and one attribute.
 */
package com.telsaria.studio.ui.ed.attr.appender;

import com.telsaria.studio.common.model.EntityAttribute;
import com.vaadin.data.Property;

import java.util.List;

class AttributeCheckListener
        implements Property.ValueChangeListener {

    final AttributesContainerInfo component;
    final EntityAttribute attribute;
    final AttributesAppendWindow window;

    AttributeCheckListener(AttributesAppendWindow window, AttributesContainerInfo component, EntityAttribute attribute) {
        this.window = window;
        this.component = component;
        this.attribute = attribute;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent valueChangeEvent) {
        Boolean value = (Boolean) valueChangeEvent.getProperty().getValue();
        // The window's checkedAttributes map must already hold a list for this component, and the
        // property value must be a non-null Boolean because it is unboxed below.
        List<EntityAttribute> selected = window.checkedAttributes.get(component);
        if (value) {
            selected.add(attribute);
        } else {
            // remove drops only the first equal entry.
            selected.remove(attribute);
        }
    }
}
