/*
 * Exposes the editable properties of a field-group field to a property editor, with each one read
 * and written through a delegate over the wrapped FieldGroupField item. The validator is handled
 * differently: it is kept as a child element of the item rather than as a delegated property.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.model

import com.telsaria.studio.common.model.ScreenOpenType as OpenType
import com.telsaria.studio.ui.sd.layout.model.prop.value.FieldGroupField
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValidatorValue

class FieldGroupFieldModel(override val item: FieldGroupField) : FieldGroupModel(item) {

    var caption: String? by StringPropertyDelegate()
    var property: String? by StringPropertyDelegate()
    var description: String? by StringPropertyDelegate()
    var requiredMessage: String? by StringPropertyDelegate()
    var mask: String? by StringPropertyDelegate()
    var valueMode: String? by StringPropertyDelegate()
    var rows: Int? by IntPropertyDelegate()
    var cols: Int? by IntPropertyDelegate()
    var maxLength: Int? by IntPropertyDelegate()
    var tabIndex: Int? by IntPropertyDelegate()
    var dateFormat: String? by StringPropertyDelegate()
    var resolution: String? by StringPropertyDelegate()
    var showSeconds: Boolean? by BooleanPropertyDelegate()
    /**
     * Declared non-null, unlike the other Boolean properties, so reads yield a plain Boolean.
     */
    var link: Boolean by BooleanPropertyDelegate()
    var linkScreen: String? by StringPropertyDelegate()
    /**
     * Unlike the other delegates, this one is given the property name explicitly.
     */
    var linkScreenOpenType: OpenType? by OpenTypeDelegate("linkScreenOpenType")
    var linkInvoke: String? by StringPropertyDelegate()
    var custom: Boolean? by BooleanPropertyDelegate()
    var generator: String? by StringPropertyDelegate()
    var visible: Boolean? by BooleanPropertyDelegate()
    var editable: Boolean? by BooleanPropertyDelegate()
    var enable: Boolean? by BooleanPropertyDelegate(true)
    var optionsDatasource: String? by StringPropertyDelegate()
    var datasource: String? by StringPropertyDelegate()
    var required: Boolean? by BooleanPropertyDelegate()
    var contextHelpText: String? by StringPropertyDelegate()
    var contextHelpTextHtmlEnabled: Boolean? by BooleanPropertyDelegate()
    var inputPrompt: String? by StringPropertyDelegate()

    /**
     * Reads return the first ValidatorValue child of the item, or null when there is none.
     */
    var validator: ValidatorValue?
        get() = findValidator()
        set(value) {
            val current = findValidator()
            // Removes the old validator before adding the new one, so setting null simply clears
            // it.
            item.children.remove(current)
            // The new validator is appended at the end, so children [a, V1, b] become [a, b, V2]
            // rather than keeping V1's position.
            value?.apply { item.children.add(this) }
        }

    /**
     * Filters the children by type and takes the first match, so any later validators are ignored.
     */
    private fun findValidator(): ValidatorValue? {
        val validators = item.children.filterIsInstance<ValidatorValue>()
        return validators.firstOrNull()
    }
}
