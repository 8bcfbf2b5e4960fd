/*
 * Exposes a text area's resizable direction as a strict choice among all ResizableDirection
 * constants, and moves values to and from the TextArea through its getter and setter. XML reading
 * prefers the resizableDirection attribute; otherwise it maps the boolean resizable attribute
 * through parse, and with neither present it returns NONE. Writing stores the value through the
 * base class and then removes any resizable attribute, so the boolean form does not stay beside
 * the new one.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TextArea;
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

import org.apache.commons.lang.StringUtils;

public class TextAreaResizableDirectionComponentProperty extends ComponentProperty {

    /**
     * Built once per instance, in enum declaration order, and returned as it is from getOptions.
     */
    private Set<Object> options = new LinkedHashSet<>(Arrays.asList(TextArea.ResizableDirection.values()));

    public TextAreaResizableDirectionComponentProperty() {
        super("resizableDirection", Type.OBJECT, TextArea.ResizableDirection.NONE, TextArea.class);
    }

    @Override
    public Object getValue(Component component) {
        if (component instanceof TextArea) {
            TextArea textArea = (TextArea) component;
            return (textArea).getResizableDirection();
        }
        return null;
    }

    @Override
    public void setValue(Component component, Object value) {
        // A null value or a non-TextArea component is ignored; otherwise the value's text is
        // parsed back into the enum.
        if (component instanceof TextArea && value != null) {
            ((TextArea) component).setResizableDirection(TextArea.ResizableDirection.parse(value.toString()));
        }
    }

    @Override
    protected void _toXml(XmlTag xml, Object value) {
        // Removing resizable after the base write drops the older boolean form, so a later read
        // cannot fall back to it.
        super._toXml(xml, value);
        XmlAttribute resizableDirectionAttr = xml.getAttribute("resizable");
        if (resizableDirectionAttr != null) {
            resizableDirectionAttr.delete();
        }
    }

    @Override
    public TextArea.ResizableDirection fromXml(XmlTag xml) {
        String resizableDirectionString = xml.getAttributeValue("resizableDirection");
        if (StringUtils.isNotEmpty(resizableDirectionString)) {
            return TextArea.ResizableDirection.parse(resizableDirectionString);
        }

        String resizableString = xml.getAttributeValue("resizable");
        // Boolean.parseBoolean treats anything other than true, in any letter case, as false, so
        // resizable="yes" is parsed as false.
        if (StringUtils.isNotEmpty(resizableString)) {
            return TextArea.ResizableDirection.parse(Boolean.parseBoolean(resizableString));
        }

        // With neither attribute present the result is NONE rather than null.
        return TextArea.ResizableDirection.NONE;
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        return options;
    }
}
