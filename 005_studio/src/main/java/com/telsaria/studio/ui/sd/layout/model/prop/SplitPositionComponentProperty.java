/*
 * Binds a Split string property whose XML name differs from the Java accessor name, taking getter
 * and setter from the separate Java name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

public class SplitPositionComponentProperty extends StringComponentProperty {

    private String javaProperty;

    public SplitPositionComponentProperty(String xmlProperty, String javaProperty, Object defaultValue) {
        super(xmlProperty, defaultValue, Split.class);
        this.javaProperty = javaProperty;
    }

    @Override
    public String getGetterName() {
        // Accessor names come from javaProperty, not from the XML name given to the superclass.
        return prefixName("get", javaProperty);
    }

    @Override
    public String getSetterName() {
        return prefixName("set", javaProperty);
    }
}
