/*
 * Wraps a ValueModel in the base property model; caption and function are delegated properties, so
 * this class declares no backing fields for them.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel

class DerivedPropertiesModel(
        val item: ValueModel
) : AbstractPropertyValueModel(item) {

    var caption by StringPropertyDelegate()
    var function by FunctionDelegate()
}
