/*
 * Wraps a pivot table aggregation as editable properties. Mode, caption and custom use the generic
 * delegates, while function uses FunctionDelegate.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableAggregation
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel

class AggregationsModel(val item: PivotTableAggregation) : AbstractPropertyValueModel(item as ValueModel) {

    var mode: String? by StringPropertyDelegate()

    var caption: String? by StringPropertyDelegate()

    var custom: Boolean by BooleanPropertyDelegate()

    var function: String? by FunctionDelegate()

}
