/*
 * Maps a boolean property between a Vaadin component and the screen XML. The component is read
 * through an is-prefixed getter and written through a primitive boolean setter. When a subclass
 * returns a sub-tag name, the attribute lives on the first child tag of that name instead of on
 * the element.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;

public class BooleanComponentProperty extends ComponentProperty {

    public BooleanComponentProperty(String property, Object defaultValue) {
        super(property, Type.BOOLEAN, defaultValue);
    }

    public BooleanComponentProperty(String property, Object defaultValue, Class<?>... validBaseClass) {
        super(property, Type.BOOLEAN, defaultValue, validBaseClass);
    }

    @Override
    public Boolean fromXml(XmlTag xmlTag) {
        String attribute;
        if (StringUtils.isBlank(getSubTagName())) {
            attribute = xmlTag.getAttributeValue(getProperty());
        } else {
            XmlTag subTag = xmlTag.findFirstSubTag(getSubTagName());
            attribute = subTag == null ? null : subTag.getAttributeValue(getProperty());
        }

        // An empty or missing attribute gives null, meaning unset. Other text is true only when it
        // equals "true" ignoring case, so "yes" reads as false.
        String value = Strings.emptyToNull(attribute);
        return value == null ? null : Boolean.valueOf(value);
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object value) {
        if (StringUtils.isBlank(getSubTagName())) {
            super._toXml(xmlTag, value);
            return;
        }

        // Reuses the first matching child or creates one. The value is written with toString,
        // without the base's HTML escaping, and must be non-null.
        XmlTag subTag = xmlTag.findFirstSubTag(getSubTagName());
        if (subTag == null) {
            subTag = CubaXmlUtil.addSubTag(xmlTag, getSubTagName());
        }
        subTag.setAttribute(getProperty(), value.toString());
    }

    /**
     * null keeps the attribute on the element itself; subclasses override this to use a child tag.
     */
    public String getSubTagName() {
        return null;
    }

    @Override
    public String getGetterName() {
        return prefixName("is", getProperty());
    }

    @Override
    public Object getValue(Component component) {
        Object ret = invokeGetter(this, component);
        if (ret instanceof Boolean) {
            return ret;
        }

        // A missing getter or a non-Boolean result reads as false.
        return false;
    }

    @Override
    @SneakyThrows
    public void setValue(Component component, Object value) {
        // Only "true" in any case sets true; checked reflection errors are rethrown undeclared.
        invokeSetter(component, boolean.class, () -> Boolean.parseBoolean(value.toString()));
    }

    @Override
    public List<String> usedXmlTags() {
        return StringUtils.isBlank(getSubTagName()) ? super.usedXmlTags() :
                Collections.singletonList(getSubTagName());
    }
}
