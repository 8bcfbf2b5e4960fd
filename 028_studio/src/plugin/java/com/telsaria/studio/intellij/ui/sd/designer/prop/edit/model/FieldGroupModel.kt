package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel

/**
 * Common model of a field group's field and column rows: the edited element and its id.
 */
abstract class FieldGroupModel(open val item: ValueModel) : AbstractPropertyValueModel(item) {

    var id: String? by StringPropertyDelegate()
}
