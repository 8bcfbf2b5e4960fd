/*
 * Boolean property that also drives the live preview. For StudioGuiComponent instances, the
 * visible and enable properties are applied to the Vaadin component before the value is stored
 * through the base class. Values from XML and the default value arrive as strings and are parsed
 * here.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.impl.meta.StudioGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.Nullable;

public class StudioBooleanComponentProperty extends StudioComponentProperty {
    public StudioBooleanComponentProperty(StudioPropertyInfo studioPropertyInfo) {
        super(studioPropertyInfo, StudioPropertyType.BOOLEAN, ComponentProperty.Type.BOOLEAN);
    }

    @Override
    public void setValue(Component component, Object value) {
        if (component instanceof StudioGuiComponent) {
            if ("visible".equals(getProperty())) {
                // Only Boolean.TRUE shows or enables the component; null or any other object hides
                // or disables it.
                component.setVisible(Boolean.TRUE.equals(value));
            } else if ("enable".equals(getProperty())) {
                component.setEnabled(Boolean.TRUE.equals(value));
            }
        }
        super.setValue(component, value);
    }

    @Override
    public Boolean fromXml(XmlTag parentTag) {
        String strValue = super.fromXml(parentTag);
        // An absent value falls back to the default value, which is parsed by the same rule.
        return strValue != null ? getBooleanValue(strValue) : getDefaultValue();
    }

    @Override
    public Boolean getDefaultValue() {
        return getBooleanValue((String) super.getDefaultValue());
    }

    @Nullable
    private static Boolean getBooleanValue(String strValue) {
        // Null or an empty string maps to null. Anything else goes through Boolean.valueOf, so
        // "TRUE" gives true, while "yes" and "1" give false.
        if (Strings.emptyToNull(strValue) == null) {
            return null;
        } else {
            return Boolean.valueOf(strValue);
        }
    }
}
