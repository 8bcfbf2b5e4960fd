/*
 * Holds the custom sub-tags of the given tag as FilterCustomItem children, in document order. With
 * a null xmlName, it has no element name of its own.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class FilterCustomCondition extends ValueModel {

    public static final String CUSTOM = "custom";

    public FilterCustomCondition() {
        this.xmlName = null;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag element : xmlTag.findSubTags(CUSTOM)) {
            FilterCustomItem value = new FilterCustomItem();
            value.fromXml(element);
            this.getChildren().add(value);
        }
    }
}
