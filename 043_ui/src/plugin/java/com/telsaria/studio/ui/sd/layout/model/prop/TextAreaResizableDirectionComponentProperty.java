/*
 * Object property "resizableDirection" for AbstractTextArea components, offering every
 * ResizableDirection constant as a strict option. Reading XML prefers the "resizableDirection"
 * attribute and falls back to the boolean "resizable" attribute. Writing sets the new attribute
 * and then deletes "resizable", so a loaded file is moved to the new form when saved. Other
 * component types read as null and ignore writes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTextArea;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTextArea.ResizableDirection;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.Type;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TextAreaResizableDirectionComponentProperty extends ComponentProperty {

    /**
     * Built once in the enum's declaration order, which the LinkedHashSet keeps; getOptions
     * returns this same instance.
     */
    private Set<Object> options;

    public TextAreaResizableDirectionComponentProperty(ResizableDirection defaultDirection, Class componentClass) {
        super("resizableDirection", Type.OBJECT, defaultDirection, componentClass);

        this.options = new LinkedHashSet<>(Arrays.asList(ResizableDirection.values()));
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof AbstractTextArea) {
            AbstractTextArea textArea = (AbstractTextArea) component;

            return textArea.getResizableDirection();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value leaves the current direction unchanged rather than resetting it.
        if (component instanceof AbstractTextArea
                && value != null) {
            AbstractTextArea textArea = (AbstractTextArea) component;
            // The value is turned into text and parsed, so the setter accepts any object whose
            // string form ResizableDirection.parse understands.
            textArea.setResizableDirection(ResizableDirection.parse(value.toString()));
        }
    }

    @Override
    protected void _toXml(XmlTag node, Object value) {
        // The inherited write runs first, so the new attribute is in place before the legacy one
        // is removed.
        super._toXml(node, value);

        // remove the legacy "resizable" attribute, "resizableDirection" replaces it
        XmlAttribute att = node.getAttribute("resizable");
        if (att != null) {
            att.delete();
        }
    }

    @Override
    public ResizableDirection fromXml(XmlTag node) {
        // load new version of representing resizable direction
        String attributeValue = node.getAttributeValue("resizableDirection");
        // An empty attribute counts as missing and falls through to the legacy attribute.
        if (StringUtils.isNotEmpty(attributeValue)) {
            return ResizableDirection.parse(attributeValue);
        }

        // fallback to old version of representing resizable state
        attributeValue = node.getAttributeValue("resizable");
        if (StringUtils.isNotEmpty(attributeValue)) {
            // Boolean.parseBoolean gives true only for "true" in any case, so resizable="yes" is
            // parsed as false.
            return ResizableDirection.parse(Boolean.parseBoolean(attributeValue));
        }

        // Neither attribute present yields null.
        return null;
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen metaClass) {
        return options;
    }
}
