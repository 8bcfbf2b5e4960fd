/*
 * Models a single day element with dayOfWeek and value as attribute keys; it has no nested
 * elements to read.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class DayValue extends ValueModel {

    public static final String XML_NAME = "day";

    public static final String DAY_OF_WEEK = "dayOfWeek";
    public static final String VALUE = "value";

    public DayValue() {
        xmlName = XML_NAME;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // nothing
    }
}
