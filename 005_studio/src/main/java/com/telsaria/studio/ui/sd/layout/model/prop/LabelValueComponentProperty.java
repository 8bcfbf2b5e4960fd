/*
 * Binds a Label's "value" as a localizable string. For Label components, reads and writes go to
 * getComponentValue and setComponentValue. For other components, reading falls back to the
 * inherited string property logic and writing does nothing.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.Label;
import com.telsaria.studio.ui.sd.layout.model.baseprop.Localizable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

public class LabelValueComponentProperty extends StringComponentProperty implements Localizable {
	public LabelValueComponentProperty() {
        super("value", null, Label.class);
    }

    @Override
    public void setValue(Component component,
                         Object value)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
    	// Non-string values, including null, are ignored, so this setter cannot clear a label's
    	// value to null.
    	if ((component instanceof Label) && (value instanceof String)) {
    		((Label) component).setComponentValue((String) value);
		}
    }

    @Override
    public Object getValue(Component component) {
    	if (component instanceof Label) {
    		return ((Label) component).getComponentValue();
		}
    	// Non-Label components are read through StringComponentProperty's own lookup.
    	return super.getValue(component);
	}

}
