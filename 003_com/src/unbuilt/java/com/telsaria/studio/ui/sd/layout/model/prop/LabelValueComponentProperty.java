/*
 * Maps the "value" property of a Label to the label's own component value and marks it as
 * localizable text.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

public class LabelValueComponentProperty extends StringComponentProperty implements Localizable {

    public LabelValueComponentProperty() {
        super("value", null, Label.class);
    }

    @Override
    public void setValue(Component component, Object value) {
        // Only String values on Labels are applied; anything else is dropped without notice.
        if (component instanceof Label && value instanceof String) {
            ((Label) component).setComponentValue((String) value);
        }

    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof Label) {
            return ((Label) component).getComponentValue();
        }

        // Components other than Label fall back to the inherited string lookup.
        return super.getValue(component);
    }
}
