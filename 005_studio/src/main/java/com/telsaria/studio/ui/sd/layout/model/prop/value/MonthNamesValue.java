package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * The "monthNames" element of a calendar: one MonthValue child per named month.
 */
public class MonthNamesValue extends ValueModel {

    public static final String XML_NAME = "monthNames";

    public MonthNamesValue() {
        this.xmlName = XML_NAME;
    }

    @Override
    protected void readChildren(Element element) {
        // Each direct month child becomes a MonthValue child, in document order.
        for (Element monthEl : DomUtil.getChildren(element, MonthValue.XML_NAME)) {
            MonthValue value = new MonthValue();
            value.fromXml(monthEl);
            getChildren().add(value);
        }
    }
}
