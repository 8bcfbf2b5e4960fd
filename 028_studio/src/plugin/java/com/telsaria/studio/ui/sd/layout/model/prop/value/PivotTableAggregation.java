package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

import org.apache.commons.lang3.StringUtils;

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
    protected void readChildren(XmlTag xmlTag) {
        // The function child is optional and at most one is read; it comes before the properties.
        XmlTag functionTag = xmlTag.findFirstSubTag("chart:function");
        if (functionTag != null) {
            PivotTableFunction function = new PivotTableFunction("function");
            function.fromXml(functionTag);
            getChildren().add(function);
        }
        for (XmlTag propertyTag : xmlTag.findSubTags("chart:property")) {
            PivotTableProperty property = new PivotTableProperty();
            property.fromXml(propertyTag);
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
