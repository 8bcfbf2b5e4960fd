/*
 * Reads and writes the menuWidth of a PopupButton as a SizeValue, with the undefined size as the
 * default. On read, XML text becomes a SizeValue, and on write a SizeValue is stored as its string
 * form. The component itself accepts a SizeValue, a String or null.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

public class PopupButtonMenuWidthProperty extends ComponentProperty {
    public PopupButtonMenuWidthProperty() {
        super("menuWidth", Type.OBJECT, SizeValue.SIZE_UNDEFINED, PopupButton.class);
    }

    @Override
    public SizeValue fromXml(XmlTag tag) {
        String attributeValue = tag.getAttributeValue(getProperty());
        // A null or empty attribute gives null rather than the undefined default.
        if (!Strings.isNullOrEmpty(attributeValue)) {
            return new SizeValue(attributeValue);
        }
        return null;
    }

    @Override
    protected void _toXml(XmlTag element, Object value) {
        // A value that is not a SizeValue is written by the base implementation.
        if (value instanceof SizeValue) {
            SizeValue sv = (SizeValue) value;
            element.setAttribute(getProperty(), sv.getStringValue());
        } else {
            super._toXml(element, value);
        }
    }

    @Override
    public Object getValue(Component component) {
        // The cast is unchecked, so callers must pass a PopupButton. A new SizeValue is built from
        // the current width and units on every call.
        PopupButton popupButton = (PopupButton) component;
        return new SizeValue(popupButton.getMenuWidth(), popupButton.getMenuWidthUnits());
    }

    @Override
    public void setValue(Component component, Object value) {
        PopupButton popupButton = (PopupButton) component;
        if (value instanceof SizeValue) {
            popupButton.setMenuWidth(((SizeValue) value).getSize(), ((SizeValue) value).getSizeUnits());
        } else if (value instanceof String || value == null) {
            popupButton.setMenuWidth((String) value);
        }
    }
}
