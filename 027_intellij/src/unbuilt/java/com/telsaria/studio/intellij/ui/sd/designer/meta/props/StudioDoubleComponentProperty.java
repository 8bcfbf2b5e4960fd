/*
 * Describes a designer property holding a double, read from a component's XML tag as text and
 * parsed into a Double, with the configured default as fallback.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.primitives.Doubles;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

public class StudioDoubleComponentProperty extends StudioComponentProperty {

    public StudioDoubleComponentProperty(String property, String defaultValue,
                                         PsiClass componentClass, String caption,
                                         boolean required, boolean editable) {
        super(property, StudioPropertyType.DOUBLE, ComponentProperty.Type.DOUBLE,
              defaultValue, componentClass, caption, required, editable);
    }

    /**
     * When the superclass read gives null, the default text is used instead. Text that isn't a
     * valid double, such as "abc", yields null rather than an exception, and a null default also
     * yields null.
     */
    @Override
    public Double fromXml(XmlTag xmlTag) {
        String str = (String) super.fromXml(xmlTag);
        if (str == null) {
            str = (String) getDefaultValue();
        }
        return str == null ? null : Doubles.tryParse(str);
    }
}
