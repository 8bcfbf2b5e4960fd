/*
 * Maps a PopupButton's menu width to and from a SizeValue. In XML it is stored as a menuWidth
 * attribute holding the SizeValue's string form. Reading from the component combines width and
 * units into a new SizeValue, while writing accepts either a SizeValue or a plain string.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

import java.lang.reflect.InvocationTargetException;

import org.w3c.dom.Element;

public class PopupButtonMenuWidthProperty extends ComponentProperty {

    public PopupButtonMenuWidthProperty() {
        super("menuWidth", Type.OBJECT, SizeValue.SIZE_UNDEFINED, PopupButton.class);
    }

    @Override
    public SizeValue fromXml(Element element) {
        String attribute = element.getAttribute(getProperty());
        // An absent attribute, which getAttribute reports as empty, or an empty one gives null
        // rather than a SizeValue.
        if (!Strings.isNullOrEmpty(attribute)) {
            return new SizeValue(attribute);
        }
        return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // Null writes nothing, leaving the attribute absent, which fromXml then reads back as
        // null.
        if (value != null) {
            element.setAttribute(getProperty(), ((SizeValue) value).getStringValue());
        }
    }

    @Override
    public Object getValue(Component component) {
        PopupButton popupButton = (PopupButton) component;
        // A new SizeValue is built on every call from the button's current width and units.
        return new SizeValue(popupButton.getMenuWidth(), popupButton.getMenuWidthUnits());
    }

    @Override
    public void setValue(Component component, Object value) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        PopupButton popupButton = (PopupButton) component;
        if (value instanceof SizeValue) {
            popupButton.setMenuWidth(((SizeValue) value).getSize(), ((SizeValue) value).getSizeUnits());
        } else if (value instanceof String || value == null) {
            popupButton.setMenuWidth((String) value);
        }
    }
}
