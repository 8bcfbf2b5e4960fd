/*
 * Wraps any ValueModel directly and exposes only a caption and a function, each through its
 * delegate.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel

class DerivedPropertiesModel(val item: ValueModel) : AbstractPropertyValueModel(item) {

    var caption: String? by StringPropertyDelegate()

    var function: String? by FunctionDelegate()
}
