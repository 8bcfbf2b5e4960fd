/*
 * Integer-valued property that converts XML text and the text default with Guava's Ints.tryParse.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.primitives.Ints;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.xml.XmlTag;

public class StudioIntegerComponentProperty extends StudioComponentProperty {

    public StudioIntegerComponentProperty(StudioPropertyInfo propertyInfo) {
        super(propertyInfo, StudioPropertyType.INTEGER, ComponentProperty.Type.INTEGER);
    }

    @Override
    public Integer fromXml(XmlTag componentTag) {
        String value = (String) super.fromXml(componentTag);
        // Only a missing attribute uses the default; text such as "12px" or "3000000000", which is
        // out of int range, yields null.
        return value != null ? Ints.tryParse(value) : getDefaultValue();
    }

    @Override
    public Integer getDefaultValue() {
        String defaultValue = (String) super.getDefaultValue();
        // Null stays null, and malformed or overflowing default text also becomes null instead of
        // throwing.
        return defaultValue == null ? null : Ints.tryParse(defaultValue);
    }
}
