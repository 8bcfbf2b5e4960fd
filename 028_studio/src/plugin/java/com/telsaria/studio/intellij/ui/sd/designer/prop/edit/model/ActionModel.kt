/*
 * Presents an ActionValue as a set of editable properties and hands the same object to the base
 * model as a ValueModel. Every property is backed by a delegate rather than a stored field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.common.model.ScreenOpenType as OpenType
import com.telsaria.studio.ui.sd.layout.model.prop.value.ActionValue
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel

class ActionModel(val item: ActionValue) : AbstractPropertyValueModel(item as ValueModel) {

    var id: String? by StringPropertyDelegate()

    var type: String? by StringPropertyDelegate()

    var invoke: String? by StringPropertyDelegate()

    var caption: String? by StringPropertyDelegate()

    var description: String? by StringPropertyDelegate()

    /**
     * The key is ActionValue's own name for the open type attribute.
     */
    var openType: OpenType? by OpenTypeDelegate(ActionValue.OPEN_TYPE)

    var icon: String? by StringPropertyDelegate()

    var shortcut: String? by StringPropertyDelegate()

    /**
     * enable, visible and trackSelection are declared as non-null Booleans, unlike the nullable
     * String properties above.
     */
    var enable: Boolean by BooleanPropertyDelegate()

    var visible: Boolean by BooleanPropertyDelegate()

    var trackSelection: Boolean by BooleanPropertyDelegate()

}
