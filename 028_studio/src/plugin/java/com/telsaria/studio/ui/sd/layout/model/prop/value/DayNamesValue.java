/*
 * Models a dayNames element as a list of DayValue children, one per day sub-tag, each read from
 * its own tag in document order.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class DayNamesValue extends ValueModel {

    public static final String XML_NAME = "dayNames";

    public DayNamesValue() {
        this.xmlName = XML_NAME;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag element : xmlTag.findSubTags(DayValue.XML_NAME)) {
            DayValue value = new DayValue();
            value.fromXml(element);
            getChildren().add(value);
        }
    }
}
