package com.telsaria.studio.ui.sd.layout.model.prop.value;

import java.util.List;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class PivotTableAggregations extends PivotTableValueModel {

    /**
     * DEFAULT is a property key of the aggregations element itself: the mode selected by default.
     */
    public static final String DEFAULT = "default";

    public PivotTableAggregations() {
        super("aggregations");
    }

    @Override
    protected void readChildren(Element element) {
        // Only aggregation children are kept, in document order.
        List<Element> aggregationElements = DomUtil.getChildren(element, "aggregation");

        for (Element aggregationEl : aggregationElements) {
            PivotTableAggregation aggregation = new PivotTableAggregation();
            aggregation.fromXml(aggregationEl);
            getChildren().add(aggregation);
        }
    }
}
