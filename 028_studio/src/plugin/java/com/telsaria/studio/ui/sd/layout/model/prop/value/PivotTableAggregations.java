package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The aggregations of a pivot table; DEFAULT is a property key of the aggregations element itself: the mode selected by default.
 */
public class PivotTableAggregations extends PivotTableValueModel {

    public static final String DEFAULT = "default";

    public PivotTableAggregations() {
        super("aggregations");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // Only aggregation children are kept, in document order.
        for (XmlTag childTag : xmlTag.findSubTags("chart:aggregation")) {
            PivotTableAggregation value = new PivotTableAggregation();
            value.fromXml(childTag);
            getChildren().add(value);
        }
    }
}
