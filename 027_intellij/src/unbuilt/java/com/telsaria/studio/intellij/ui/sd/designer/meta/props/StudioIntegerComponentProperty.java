/*
 * Describes a designer property holding an int, read from a component's XML tag as text and parsed
 * into an Integer, with the configured default as fallback.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.primitives.Ints;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

public class StudioIntegerComponentProperty extends StudioComponentProperty {

    public StudioIntegerComponentProperty(String property, String defaultValue,
                                          PsiClass componentClass, String caption,
                                          boolean required, boolean editable) {
        super(property, StudioPropertyType.INTEGER, ComponentProperty.Type.INTEGER,
              defaultValue, componentClass, caption, required, editable);
    }

    /**
     * A null read falls back to the default text. Unparsable text, or text out of int range such
     * as "3000000000", yields null instead of throwing.
     */
    @Override
    public Integer fromXml(XmlTag xmlTag) {
        String str = (String) super.fromXml(xmlTag);
        if (str == null) {
            str = (String) getDefaultValue();
        }
        return str == null ? null : Ints.tryParse(str);
    }
}
