/*
 * Converts a date property between Date objects and text. _toXml writes a Date as an attribute
 * formatted with the DateFormat that SdDateRenderer gives for this property's type. setValue and
 * getDefaultValue pass values through resolveDate, which parses strings with that same format.
 * Because both directions use one format, an attribute written here can be parsed back by
 * setValue.
 */
package com.telsaria.studio.intellij.ui.sd.designer.meta.props;

import com.telsaria.studio.intellij.ui.sd.designer.prop.sdrenderer.SdDateRenderer;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nullable;

public class StudioDateComponentProperty extends StudioComponentProperty {

    public StudioDateComponentProperty(StudioPropertyInfo propertyInfo, StudioPropertyType propertyType) {
        super(propertyInfo, propertyType, ComponentProperty.Type.DATE);
    }

    @Override
    protected void _toXml(XmlTag componentTag, Object propertyValue) {
        // Non-Date values, including null, go to the base writer unchanged.
        if (!(propertyValue instanceof Date)) {
            super._toXml(componentTag, propertyValue);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime((Date) propertyValue);
        DateFormat df = SdDateRenderer.getDateFormat(getPropertyType());
        componentTag.setAttribute(getProperty(), df.format(calendar.getTime()));
    }

    @Override
    public void setValue(Component component, Object propertyValue) {
        // The base class always receives a Date or null, never the raw string.
        super.setValue(component, resolveDate(propertyValue));
    }

    @Nullable
    private Date resolveDate(@Nullable Object propertyValue) {
        if (propertyValue == null) {
            return null;
        }

        if (propertyValue instanceof String) {
            DateFormat df = SdDateRenderer.getDateFormat(getPropertyType());
            try {
                return df.parse((String) propertyValue);
            } catch (ParseException e) {
                // A parse failure becomes an unchecked RuntimeException, so setValue and
                // getDefaultValue can throw on malformed text such as "tomorrow".
                throw new RuntimeException(e);
            }
        } else if (propertyValue instanceof Date) {
            return (Date) propertyValue;
        } else {
            // Types other than String and Date, such as a Long timestamp, are rejected.
            throw new IllegalArgumentException("Incorrect date format: " + propertyValue);
        }
    }

    @Override
    public Object getDefaultValue() {
        // A text default is parsed with the property's format; a null default stays null.
        return resolveDate(super.getDefaultValue());
    }
}
