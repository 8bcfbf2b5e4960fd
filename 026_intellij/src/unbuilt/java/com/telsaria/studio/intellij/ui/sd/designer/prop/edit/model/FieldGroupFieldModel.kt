/*
 * Exposes the settings of a FieldGroupField as Kotlin properties for the designer's property
 * editor. Most settings are delegated properties typed as string, int, boolean or OpenType. The
 * validator alone is kept as a child of the item, found by type and swapped in place on
 * assignment.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.backend.model.OpenType
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue

class FieldGroupFieldModel(override val item: FieldGroupField): FieldGroupModel(item) {

    var caption by StringPropertyDelegate()
    var property by StringPropertyDelegate()
    var description by StringPropertyDelegate()

    var requiredMessage by StringPropertyDelegate()

    var mask by StringPropertyDelegate()

    var valueMode by StringPropertyDelegate()

    var rows by IntPropertyDelegate()

    var cols by IntPropertyDelegate()

    var maxLength by IntPropertyDelegate()

    var tabIndex by IntPropertyDelegate()

    var dateFormat by StringPropertyDelegate()

    var resolution by StringPropertyDelegate()

    var showSeconds: Boolean? by BooleanPropertyDelegate()

    /**
     * Unlike the other booleans here, link is declared non-nullable Boolean.
     */
    var link: Boolean by BooleanPropertyDelegate()

    var linkScreen by StringPropertyDelegate()

    var linkScreenOpenType by OpenTypeDelegate("linkScreenOpenType")

    var linkInvoke by StringPropertyDelegate()

    var custom: Boolean? by BooleanPropertyDelegate()

    var generator by StringPropertyDelegate()

    var visible: Boolean? by BooleanPropertyDelegate()

    var editable: Boolean? by BooleanPropertyDelegate()

    /**
     * This is the only boolean delegate here constructed with an argument, true.
     */
    var enable: Boolean? by BooleanPropertyDelegate(true)

    var optionsDatasource by StringPropertyDelegate()

    var datasource by StringPropertyDelegate()

    var required: Boolean? by BooleanPropertyDelegate()

    var contextHelpText by StringPropertyDelegate()

    var contextHelpTextHtmlEnabled: Boolean? by BooleanPropertyDelegate()

    var inputPrompt by StringPropertyDelegate()

    var validator: ValidatorValue?
        get() = findValidator()
        set(value) {
            // The current validator is removed before the new one is added. Only the first
            // ValidatorValue child is removed, so any further ones stay. Assigning null just
            // removes the current one.
            val validator = findValidator()
            item.children.remove(validator)
            if (value != null) item.children.add(value)
        }

    private fun findValidator(): ValidatorValue? {
        // Returns null when the item has no ValidatorValue child.
        return item.children.filterIsInstance<ValidatorValue>().firstOrNull()
    }
}
