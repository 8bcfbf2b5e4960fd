/*
 * Maps an integer property between a get-prefixed getter, a primitive int setter and the screen
 * XML. When a subclass returns a sub-tag name, the attribute moves onto the first child tag of
 * that name, created on write if absent.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.primitives.Ints;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

public class IntegerComponentProperty extends ComponentProperty {

    public IntegerComponentProperty(String name, Object defaultValue, Class<?>... validBaseClass) {
        super(name, Type.INTEGER, defaultValue, validBaseClass);
    }

    @Override
    public Object getValue(Component component) {
        Object ret = invokeGetter(this, component);
        if (ret instanceof Integer) {
            return ret;
        }

        // A missing getter or a non-Integer result reads as 0.
        return 0;
    }

    @Override
    public Integer fromXml(XmlTag xmlTag) {
        String attribute;
        if (StringUtils.isBlank(getSubTagName())) {
            attribute = xmlTag.getAttributeValue(getProperty());
        } else {
            XmlTag subTag = xmlTag.findFirstSubTag(getSubTagName());
            attribute = subTag == null ? null : subTag.getAttributeValue(getProperty());
        }

        // Read without unescaping. Ints.tryParse returns null for empty or non-numeric text, so ""
        // and "abc" read as unset while "12" gives 12.
        return attribute == null ? null : Ints.tryParse(attribute);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        if (StringUtils.isBlank(getSubTagName())) {
            super._toXml(xmlTag, value);
            return;
        }

        XmlTag subTag = xmlTag.findFirstSubTag(getSubTagName());
        if (subTag == null) {
            subTag = CubaXmlUtil.addSubTag(xmlTag, getSubTagName());
        }
        // Written with toString and no escaping, so value must be non-null.
        subTag.setAttribute(getProperty(), value.toString());
    }

    public String getSubTagName() {
        return null;
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // "12" sets 12, while "1.5" throws NumberFormatException, rethrown undeclared along with
        // the reflective errors.
        invokeSetter(component, int.class, () -> Integer.parseInt(value.toString()));
    }

    @Override
    public List<String> usedXmlTags() {
        // Reports the child tag when one is used, for callers that delete tags by name.
        return StringUtils.isBlank(getSubTagName()) ? super.usedXmlTags() :
                Collections.singletonList(getSubTagName());
    }
}
