/*
 * Models an aggregation element, keeping one FormatterValue child for each formatter among its
 * direct sub-tags; other sub-tags are not read.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class AggregationValue extends ValueModel {

    public static final String FORMATTER = "formatter";

    public AggregationValue() {
        this.xmlName = "aggregation";
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag element : xmlTag.getSubTags()) {
            if (element.getLocalName().equals(FORMATTER)) {
                FormatterValue formatterValue = new FormatterValue();
                formatterValue.fromXml(element);
                this.getChildren().add(formatterValue);
            }
        }
    }
}
