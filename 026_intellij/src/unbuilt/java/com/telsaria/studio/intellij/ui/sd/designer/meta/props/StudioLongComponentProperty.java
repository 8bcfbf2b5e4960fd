/*
 * Long-valued property that converts XML text and the text default with Guava's Longs.tryParse.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.primitives.Longs;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.xml.XmlTag;

public class StudioLongComponentProperty extends StudioComponentProperty {

    public StudioLongComponentProperty(StudioPropertyInfo propertyInfo) {
        super(propertyInfo, StudioPropertyType.LONG, ComponentProperty.Type.LONG);
    }

    @Override
    public Long fromXml(XmlTag componentTag) {
        String value = (String) super.fromXml(componentTag);
        // Only a missing attribute uses the default; non-numeric or out-of-range text yields null.
        return value != null ? Longs.tryParse(value) : getDefaultValue();
    }

    @Override
    public Long getDefaultValue() {
        String defaultValue = (String) super.getDefaultValue();
        // Null stays null, and malformed default text also becomes null instead of throwing.
        return defaultValue == null ? null : Longs.tryParse(defaultValue);
    }
}
