package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * One "aggregation" of a pivot table: mode, caption and custom are attributes; an optional
 * function and the "property" elements it applies to are direct children.
 */
public class PivotTableAggregation extends PivotTableValueModel {

    public static final String MODE = "mode";
    public static final String CAPTION = "caption";
    public static final String CUSTOM = "custom";

    public PivotTableAggregation() {
        super("aggregation");
    }

    @Override
    protected void readChildren(Element element) {
        // The function child is optional and at most one is read; it comes before the properties.
        Element functionEl = DomUtil.getChild(element, "function");
        if (functionEl != null) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.fromXml(functionEl);
            getChildren().add(function);
        }

        // The properties are direct "property" children, as toXml writes them, in document order.
        for (Element propertyEl : DomUtil.getChildren(element, "property")) {
            PivotTableProperty property = new PivotTableProperty();
            property.fromXml(propertyEl);
            getChildren().add(property);
        }
    }

    public enum Mode {
        COUNT,
        COUNT_UNIQUE_VALUES,
        LIST_UNIQUE_VALUES,
        SUM,
        INTEGER_SUM,
        AVERAGE,
        MINIMUM,
        MAXIMUM,
        SUM_OVER_SUM,
        UPPER_BOUND_80,
        LOWER_BOUND_80,
        SUM_AS_FRACTION_OF_TOTAL,
        SUM_AS_FRACTION_OF_ROWS,
        SUM_AS_FRACTION_OF_COLUMNS,
        COUNT_AS_FRACTION_OF_TOTAL;

        /**
         * Matches constant names ignoring case, so "sum" gives SUM. Null, empty or unknown ids return
         * null rather than throwing.
         */
        public static Mode parse(String id) {
            if (StringUtils.isEmpty(id)) {
                return null;
            }
            for (Mode v : values()) {
                if (StringUtils.equalsIgnoreCase(id, v.name())) {
                    return v;
                }
            }
            return null;
        }
    }
}
