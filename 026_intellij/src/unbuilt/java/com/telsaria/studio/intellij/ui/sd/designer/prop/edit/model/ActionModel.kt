/*
 * Wraps an ActionValue in the base property model as editable attributes; each is a delegated var
 * whose type (string, boolean or OpenType) is set by its delegate.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.backend.model.OpenType
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue

class ActionModel(
        val item: ActionValue
) : AbstractPropertyValueModel(item) {

    var id by StringPropertyDelegate()
    var type by StringPropertyDelegate()
    var invoke by StringPropertyDelegate()
    var caption by StringPropertyDelegate()
    var description by StringPropertyDelegate()
    /**
     * Only this delegate is given its key, and the type is declared explicitly as nullable, so
     * null may be assigned.
     */
    var openType: OpenType? by OpenTypeDelegate("openType")
    var icon by StringPropertyDelegate()
    var shortcut by StringPropertyDelegate()
    var enable by BooleanPropertyDelegate()
    var visible by BooleanPropertyDelegate()
    var trackSelection by BooleanPropertyDelegate()
}
