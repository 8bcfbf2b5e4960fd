/*
 * Maps a PopupButton's menu width to a SizeValue stored in the XML attribute named by the property
 * ("menuWidth"). XML reading, XML writing and reading from the button all go through SizeValue.
 * setValue accepts either a SizeValue, applied as size plus units, or a String or null passed to
 * the button's string setter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.gui.impl.PopupButton;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.ui.Component;

import org.w3c.dom.Element;

public class PopupButtonMenuWidthProperty extends ComponentProperty {

    public PopupButtonMenuWidthProperty() {
        super("menuWidth", Type.OBJECT, SizeValue.SIZE_UNDEFINED, PopupButton.class);
    }

    @Override
    public SizeValue fromXml(Element element) {
        // DOM getAttribute returns an empty string when the attribute is absent, so a missing and
        // an empty attribute both give null rather than a SizeValue.
        String value = element.getAttribute(getProperty());
        if (!Strings.isNullOrEmpty(value))
            return new SizeValue(value);
        else
            return null;
    }

    @Override
    protected void _toXml(Element element, Object value, App app) {
        // A null value writes nothing, leaving any attribute already on the element as it was.
        if (value != null)
            element.setAttribute(getProperty(), ((SizeValue)value).getStringValue());
    }

    @Override
    public Object getValue(Component screenComponent) {
    	PopupButton popupButton = (PopupButton) screenComponent;
    	
        // Each call builds a new SizeValue from the button's current width and its units.
        return new SizeValue(popupButton.getMenuWidth(), popupButton.getMenuWidthUnits());
    }

    @Override
    public void setValue(Component screenComponent, Object value) {
    	PopupButton popupButton = (PopupButton) screenComponent;

        // Values of any other type fall through both branches and leave the button unchanged.
        if (value instanceof SizeValue) {        	
        	popupButton.setMenuWidth(((SizeValue)value).getSize(), ((SizeValue)value).getSizeUnits());
        }
        else if (value instanceof String || value == null) {
        	popupButton.setMenuWidth((String)value);
        }
    }
}
