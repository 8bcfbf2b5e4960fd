package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

/**
 * The "aggregation" element of a table column. A nested formatter is its only child model.
 */
public class AggregationValue extends ValueModel {

    public static final String FORMATTER = "formatter";
    public static final String EDITABLE = "editable";
    public static final String TYPE = "type";
    public static final String VALUE_DESCRIPTION = "valueDescription";
    public static final String STRATEGY_CLASS = "strategyClass";

    public AggregationValue() {
        xmlName = "aggregation";
    }

    @Override
    protected void readChildren(Element element) {
        // Only formatter children become children. Any other child under the aggregation element
        // is dropped when reading.
        for (Element childEl : DomUtil.getChildren(element)) {
            if (FORMATTER.equals(DomUtil.getLocalName(childEl))) {
                FormatterValue value = new FormatterValue();
                value.fromXml(childEl);
                getChildren().add(value);
            }
        }
    }
}
