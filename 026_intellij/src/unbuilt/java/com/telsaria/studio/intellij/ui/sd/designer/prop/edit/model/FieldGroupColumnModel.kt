/*
 * Reuses FieldGroupModel for a FieldGroupColumn, overriding item so it is typed as
 * FieldGroupColumn.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupColumn

class FieldGroupColumnModel(
        override val item: FieldGroupColumn
) : FieldGroupModel(item)
