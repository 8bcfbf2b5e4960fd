/*
 * Double-valued property that converts the text read from XML, and the text default, with Guava's
 * Doubles.tryParse.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.primitives.Doubles;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.xml.XmlTag;

public class StudioDoubleComponentProperty extends StudioComponentProperty {

    public StudioDoubleComponentProperty(StudioPropertyInfo propertyInfo) {
        super(propertyInfo, StudioPropertyType.DOUBLE, ComponentProperty.Type.DOUBLE);
    }

    @Override
    public Double fromXml(XmlTag componentTag) {
        String value = (String) super.fromXml(componentTag);
        // Only a missing attribute falls back to the default; present but unparsable text such as
        // "1,5" yields null, not the default.
        return value != null ? Doubles.tryParse(value) : getDefaultValue();
    }

    @Override
    public Double getDefaultValue() {
        String defaultValue = (String) super.getDefaultValue();
        // A null default stays null, and malformed default text also becomes null rather than
        // throwing.
        return defaultValue == null ? null : Doubles.tryParse(defaultValue);
    }
}
