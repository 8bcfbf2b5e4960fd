package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The "monthNames" element of a calendar: one MonthValue child per named month.
 */
public class MonthNamesValue extends ValueModel {

    public static final String XML_NAME = "monthNames";

    public MonthNamesValue() {
        this.xmlName = XML_NAME;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Each direct month child becomes a MonthValue child, in document order.
        for (XmlTag monthTag : xmlTag.findSubTags(MonthValue.XML_NAME)) {
            MonthValue value = new MonthValue();
            value.fromXml(monthTag);
            getChildren().add(value);
        }
    }
}
