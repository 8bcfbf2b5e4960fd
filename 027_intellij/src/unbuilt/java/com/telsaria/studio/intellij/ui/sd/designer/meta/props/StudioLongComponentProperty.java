/*
 * Describes a designer property holding a long, read from a component's XML tag as text and parsed
 * into a Long, with the configured default as fallback.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.primitives.Longs;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.xml.XmlTag;

public class StudioLongComponentProperty extends StudioComponentProperty {

    public StudioLongComponentProperty(String property, String defaultValue,
                                       PsiClass componentClass, String caption,
                                       boolean required, boolean editable) {
        super(property, StudioPropertyType.LONG, ComponentProperty.Type.LONG,
              defaultValue, componentClass, caption, required, editable);
    }

    /**
     * A null read falls back to the default text. Text that is not a valid long, or that exceeds
     * the long range, yields null rather than an exception.
     */
    @Override
    public Long fromXml(XmlTag xmlTag) {
        String str = (String) super.fromXml(xmlTag);
        if (str == null) {
            str = (String) getDefaultValue();
        }
        return str == null ? null : Longs.tryParse(str);
    }

}
