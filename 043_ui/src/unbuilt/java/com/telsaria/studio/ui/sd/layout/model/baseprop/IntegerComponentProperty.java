/*
 * Integer-valued property whose XML form lives either on the tag itself or, when getSubTagName
 * names one, on a child tag that is created on first write. usedXmlTags reports that child, so the
 * reset path in commitToTag deletes it. Component values go through reflection with a getter and a
 * primitive int setter, and read-only is lifted during the set.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.ui.sd.layout.ComponentModelMapperUi;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class IntegerComponentProperty extends ComponentProperty {
    public IntegerComponentProperty(String property, @NotNull Object defaultValue, Class<?>... validBaseClasses) {
        super(property, Type.INTEGER, defaultValue, validBaseClasses);
    }

    @Override
    public Object getValue(Component component) {
        Object result = invokeGetter(this, component);
        if (result instanceof Integer) {
            return result;
        }
        return 0;
    }

    @Override
    public Integer fromXml(XmlTag xmlTag) {
        String integerStr = null;
        if (StringUtils.isBlank(getSubTagName())) {
            // Unlike the base fromXml, this neither turns empty text into null nor HTML-unescapes
            // it. Ints.tryParse returns null for "", "abc" or an out-of-range number and 42 for
            // "42", so bad text reads as unset instead of throwing.
            integerStr = xmlTag.getAttributeValue(getProperty());
        } else {
            XmlTag subTag = xmlTag.findFirstSubTag(getSubTagName());
            if (subTag != null) {
                integerStr = subTag.getAttributeValue(getProperty());
            }
        }
        return integerStr == null ? null : Ints.tryParse(integerStr);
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
            // Writes through the base _toXml on the child, so the value is escaped; a null value
            // removes the attribute from the child, but the child tag itself stays.
            super._toXml(subTag, value);
        }
    }

    /**
     * Returns null here, so both XML paths use the tag's own attribute unless an override names a
     * child tag.
     */
    public String getSubTagName() {
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            boolean readOnly = component.isReadOnly();
            if (readOnly) {
                component.setReadOnly(false);
            }

            // Needs a public setter that takes a primitive int; a setter that takes Integer is not
            // found.
            Method method = component.getClass().getMethod(getSetterName(), int.class);
            try {
                // Applies Integer.parseInt to toString: both "12" and 12 pass, while "1.5" throws
                // NumberFormatException.
                method.invoke(component, Integer.parseInt(value.toString()));
            } catch (InvocationTargetException e) {
                // Wraps the setter's failure with the component's simple name, the property name
                // and the value, so the message shows which property failed; the wrapper is then
                // rethrown by the outer catch.
                throw new InvocationTargetException(e, e.getMessage() + ". Component name: " +
                        ComponentModelMapperUi.getComponentSimpleName(component) +
                        ", Property name: " + getProperty() +
                        ", Value: " + value);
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

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
