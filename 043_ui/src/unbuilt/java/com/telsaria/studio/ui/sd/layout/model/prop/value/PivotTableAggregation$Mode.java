/*
 * Lists the aggregation modes of a pivot table and looks up a mode from a string by its constant
 * name.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.apache.commons.lang3.StringUtils;

public enum PivotTableAggregation$Mode {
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

    public static PivotTableAggregation$Mode parse(String id) {
        // Null and "" both return null before the loop runs.
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        for (PivotTableAggregation$Mode v : values()) {
            // The match ignores case but is otherwise exact: "sum" gives SUM, while "integer sum"
            // or "integer-sum" give null because the separators differ.
            if (StringUtils.equalsIgnoreCase(id, v.name())) {
                return v;
            }
        }

        return null;
    }
}
