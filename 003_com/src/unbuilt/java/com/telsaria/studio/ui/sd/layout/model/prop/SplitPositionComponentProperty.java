package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.Split;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

/**
 * A string property of Split components whose accessors are named from javaProperty rather than
 * from the property name, so the XML name and the Java getter and setter can differ.
 */
public class SplitPositionComponentProperty extends StringComponentProperty {

    /**
     * prefixName combines it with "get" or "set" to form the reflective accessor names.
     */
    private String javaProperty;

    public SplitPositionComponentProperty(String property, String javaProperty, Object defaultValue) {
        super(property, defaultValue, Split.class);
        this.javaProperty = javaProperty;
    }

    @Override
    public String getGetterName() {
        return prefixName("get", javaProperty);
    }

    @Override
    public String getSetterName() {
        return prefixName("set", javaProperty);
    }
}
