/*
 * Maps a boolean component property between a Vaadin component and a screen XML tag. XML reads and
 * writes go to an attribute on the tag itself or, when getSubTagName gives a name, to the same
 * attribute on a named child tag, which writing creates if it is absent. usedXmlTags reports that
 * child so commitToTag can delete it. Component access is by reflection, through an is-prefixed
 * getter and a setter that takes a primitive boolean.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BooleanComponentProperty extends ComponentProperty {

    public BooleanComponentProperty(String property, Object defaultValue) {
        super(property, Type.BOOLEAN, defaultValue);
    }

    public BooleanComponentProperty(String property, Object defaultValue, Class<?>... validBaseClasses) {
        super(property, Type.BOOLEAN, defaultValue, validBaseClasses);
    }

    @Override
    public Boolean fromXml(XmlTag xmlTag) {
        String propString = null;
        if (StringUtils.isBlank(getSubTagName())) {
            propString = xmlTag.getAttributeValue(getProperty());
        } else {
            XmlTag subTag = xmlTag.findFirstSubTag(getSubTagName());
            if (subTag != null) {
                propString = subTag.getAttributeValue(getProperty());
            }
        }
        // Empty text becomes null, so an empty attribute reads as unset rather than as false. Any
        // other text goes through Boolean.valueOf, so "TRUE" gives true and "yes" gives false.
        propString = Strings.emptyToNull(propString);

        return propString == null ? null : Boolean.valueOf(propString);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        if (StringUtils.isBlank(getSubTagName())) {
            super._toXml(xmlTag, value);
        } else {
            XmlTag subTag = xmlTag.findFirstSubTag(getSubTagName());
            if (subTag == null) {
                subTag = CubaXmlUtil.addSubTag(xmlTag, getSubTagName());
            }
            subTag.setAttribute(getProperty(), getProcessedStringValue(value));
        }
    }

    /**
     * Returns null here, so both XML paths use the tag's own attribute unless an override supplies
     * a child tag name.
     */
    public String getSubTagName() {
        return null;
    }

    @Override
    public String getGetterName() {
        // A property named "editable" is read through isEditable.
        return prefixName("is", getProperty());
    }

    @Override
    public Object getValue(Component component) {
        Object result = invokeGetter(this, component);
        if (result instanceof Boolean) {
            return result;
        }
        // A missing getter, a failed call or a non-Boolean result all read as false, never null.
        return false;
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            // Read-only is cleared only for the setter call and is restored in finally, whether or
            // not the setter throws.
            boolean readOnly = component.isReadOnly();
            if (readOnly) {
                component.setReadOnly(false);
            }
            try {
                Method method = component.getClass().getMethod(getSetterName(), boolean.class);
                // Parses value.toString(), so a null value throws NullPointerException, which the
                // outer catch rethrows.
                method.invoke(component, Boolean.parseBoolean(value.toString()));
            } finally {
                if (readOnly) {
                    component.setReadOnly(true);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public List<String> usedXmlTags() {
        return StringUtils.isBlank(getSubTagName()) ? super.usedXmlTags() : Collections.singletonList(getSubTagName());
    }

    /**
     * Rethrows any Throwable unwrapped, checked ones included. The RuntimeException return type
     * only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
