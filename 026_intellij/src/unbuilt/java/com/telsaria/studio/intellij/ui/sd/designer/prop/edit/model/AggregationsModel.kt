/*
 * Wraps a PivotTableAggregation in the base property model, exposing mode, caption, the custom
 * flag and function as delegated vars.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation

class AggregationsModel(
        val item: PivotTableAggregation
) : AbstractPropertyValueModel(item) {

    var mode by StringPropertyDelegate()
    var caption by StringPropertyDelegate()
    var custom by BooleanPropertyDelegate()
    var function by FunctionDelegate()
}
