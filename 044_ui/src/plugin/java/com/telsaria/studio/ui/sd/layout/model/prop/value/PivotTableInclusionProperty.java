/*
 * Extends the pivot table property model so that each chart:value subtag becomes a
 * PivotTablePropertyValue child, appended in document order; other subtags are ignored.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class PivotTableInclusionProperty extends PivotTableProperty {

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag value : xmlTag.findSubTags("chart:value")) {
            PivotTablePropertyValue propertyValue = new PivotTablePropertyValue();
            propertyValue.fromXml(value);
            this.getChildren().add(propertyValue);
        }
    }
}
