package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * The "dayNames" element of a calendar: one DayValue child per named day.
 */
public class DayNamesValue extends ValueModel {

    public static final String XML_NAME = "dayNames";

    public DayNamesValue() {
        this.xmlName = XML_NAME;
    }

    @Override
    protected void readChildren(Element element) {
        // Each direct day child becomes a DayValue child, in document order.
        for (Element dayEl : DomUtil.getChildren(element, DayValue.XML_NAME)) {
            DayValue value = new DayValue();
            value.fromXml(dayEl);
            getChildren().add(value);
        }
    }
}
