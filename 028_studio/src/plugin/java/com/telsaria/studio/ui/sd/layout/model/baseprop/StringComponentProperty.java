/*
 * Maps a string-typed component property between screen XML and a live component. With no sub-tag
 * name the base class handles the XML. With one, the value lives in an attribute named after the
 * property, on the first child tag of that name, and reading, writing and the used-tag list all
 * follow that tag. Component values go through the reflective setter with the value typed as
 * String.
 */
package com.telsaria.studio.ui.sd.layout.model.baseprop;

import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class StringComponentProperty extends ComponentProperty {
    public StringComponentProperty(String property) {
        super(property, Type.STRING);
    }

    public StringComponentProperty(String property, @Nullable Object defaultValue, Class<?>... validClasses) {
        super(property, Type.STRING, defaultValue, validClasses);
    }

    @Override
    protected void _toXml(XmlTag tag, Object value) {
        // Blank covers null, which this class returns, so the base XML handling applies unless a
        // subclass supplies a name.
        if (StringUtils.isBlank(getSubTagName())) {
            super._toXml(tag, value);
        } else {
            // Only String values are written, so a null or any other type leaves the XML as it is.
            // An existing sub-tag is reused, so repeated writes update one tag instead of adding
            // more.
            if (value instanceof String) {
                XmlTag sub = tag.findFirstSubTag(getSubTagName());
                if (sub == null) {
                    sub = CubaXmlUtil.addSubTag(tag, getSubTagName());
                }
                sub.setAttribute(getProperty(), value.toString());
            }
        }
    }

    @Override
    public String fromXml(XmlTag tag) {
        if (StringUtils.isBlank(getSubTagName())) {
            return (String) super.fromXml(tag);
        } else {
            XmlTag sub = tag.findFirstSubTag(getSubTagName());
            // A missing sub-tag means the property is unset, and the result is null.
            if (sub == null) {
                return null;
            }
            return sub.getAttributeValue(getProperty());
        }
    }

    public String getSubTagName() {
        return null;
    }

    @Override
    public Object getValue(Component component) {
        return getStringValue(component);
    }

    @Override
    public void setValue(Component component, Object value) {
        try {
            invokeSetter(component, String.class, () -> value);
        } catch (Throwable throwable) {
            // Any throwable from the reflective call reaches the caller unchanged; rethrow's
            // return type only lets this throw statement compile, since rethrow itself always
            // throws.
            throw rethrow(throwable);
        }
    }

    @Override
    public List<String> usedXmlTags() {
        // With a sub-tag, that tag name is the only one the property claims.
        if (StringUtils.isBlank(getSubTagName())) {
            return super.usedXmlTags();
        }
        return Collections.singletonList(getSubTagName());
    }

    // Rethrows any throwable unchecked, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
