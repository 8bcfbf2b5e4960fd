/*
 * Overrides FieldGroupModel's item with a FieldGroupColumn and passes that same object up as a
 * ValueModel.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel

class FieldGroupColumnModel(override val item: FieldGroupColumn) : FieldGroupModel(item as ValueModel)
